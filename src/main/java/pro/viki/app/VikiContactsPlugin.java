/*
 * Capacitor plugin whose all() method returns the phone's contacts to JS as contacts: [{name, tel:
 * [...]}]. all() first checks the "contacts" permission alias. Without it, the method either
 * resolves an empty denied result or asks for the permission, and permCb then continues the same
 * call. read() queries phone-number rows on a worker thread, groups them by contact id, and
 * resolves or rejects the call from that thread.
 */
package pro.viki.app;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Читает адресную книгу телефона — имена + номера (не более 3000 контактов).
 *
 * Без permission и с ask=false возвращает пустой список и denied=true;
 * если юзер отказал в запросе permission — reject("denied").
 */
@CapacitorPlugin(
    name = "VikiContacts",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class VikiContactsPlugin extends Plugin {

    @PluginMethod
    public void all(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // ask defaults to true, so JS must pass ask:false to avoid the system permission
            // prompt.
            boolean ask = call.getBoolean("ask", true);
            if (!ask) {
                JSObject empty = new JSObject();
                empty.put("contacts", new JSArray());
                empty.put("denied", true);
                call.resolve(empty);
                return;
            }
            // Nothing is resolved here; Capacitor later calls permCb with this same call once the
            // user answers the prompt.
            requestPermissionForAlias("contacts", call, "permCb");
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void permCb(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            read(call);
        } else {
            call.reject("denied");
        }
    }

    private void read(PluginCall call) {
        // The provider query can be slow, so it runs on its own thread, and resolve or reject
        // happens there.
        new Thread(() -> {
            // LinkedHashMap keeps contacts in first-seen order, which follows the DISPLAY_NAME ASC
            // sort, and merges rows that share a CONTACT_ID.
            Map<String, JSObject> byId = new LinkedHashMap<>();
            String[] cols = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cols,
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                // The cap counts contacts, not numbers. The loop ends when a 3001st contact would be
                // added, so the 3000th keeps all its numbers.
                while (c != null && c.moveToNext()) {
                    String id = c.getString(0);
                    String name = c.getString(1);
                    String number = c.getString(2);
                    // Blank numbers are skipped before an entry is created, so a contact with only
                    // blank numbers is left out and does not count toward the cap.
                    if (number == null || number.trim().isEmpty()) continue;
                    JSObject entry = byId.get(id);
                    if (entry == null) {
                        if (byId.size() == 3000) break;
                        entry = new JSObject();
                        entry.put("name", name == null ? "" : name);
                        entry.put("tel", new JSArray());
                        byId.put(id, entry);
                    }
                    // Numbers are not deduplicated: two rows whose numbers are equal after
                    // trimming add two equal entries.
                    entry.getJSONArray("tel").put(number.trim());
                }
                JSArray list = new JSArray();
                for (JSObject o : byId.values()) list.put(o);
                JSObject result = new JSObject();
                result.put("contacts", list);
                call.resolve(result);
            } catch (Exception e) {
                // Any exception discards the partial map and rejects the call with the message
                // prefixed by "read: ".
                call.reject("read: " + e.getMessage());
            }
        }).start();
    }
}
