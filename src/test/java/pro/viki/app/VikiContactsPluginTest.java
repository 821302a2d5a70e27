/*
 * Robolectric tests of the VikiContacts plugin's all method, driven from the page through WebSide
 * against an AddressBookProvider registered under the contacts authority. Rows are inserted as
 * phone entries, READ_CONTACTS is granted or withheld on the shadow application, and the JSON
 * answer is matched as text. In the ask flow the plugin's permission request must be found on the
 * activity and answered by hand before the page's callback resolves.
 */
package pro.viki.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import pro.viki.stubs.AddressBookProvider;

@RunWith(RobolectricTestRunner.class)
public class VikiContactsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh provider and a fresh
     * activity from these initialisers.
     */
    private final AddressBookProvider book = Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
    private WebSide web = WebSide.start();

    private void phone(int id, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, id);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void grantedListsContactsByIdInNameOrderWithoutBlankNumbers() {
        grant();
        // The expected answer shows the rules: padding is trimmed, blank and null numbers are
        // dropped, Boris with only a blank number is left out, Anna comes before Vera, and Vera's
        // two rows merge under id 1 in insertion order.
        phone(1, "Vera", " +7 900 1 ");
        phone(2, "Anna", "111");
        phone(3, "Boris", " ");
        phone(1, "Vera", "222");
        phone(2, "Anna", null);
        String js = web.call("1", "VikiContacts", "all", "{}");
        assertTrue(js, js.contains("\"data\":{\"contacts\":[{\"name\":\"Anna\",\"tel\":[\"111\"]},{\"name\":\"Vera\",\"tel\":[\"+7 900 1\",\"222\"]}]}"));
    }

    @Test
    public void keepsAtMost3000ContactsEachWithAllItsNumbers() {
        grant();
        // c%04d pads the names so that name order follows id order, c0001 to c3001; the cap of
        // 3000 should drop c3001 and keep both of c3000's numbers.
        for (int i = 1; i <= 3001; i++) phone(i, String.format("c%04d", i), "n" + i);
        phone(3000, "c3000", "second");
        String js = web.call("1", "VikiContacts", "all", "{}");
        // Splitting on the "name" key and subtracting one counts the contact objects in the
        // answer.
        assertEquals(3000, js.split("\"name\"").length - 1);
        assertTrue(js.contains("{\"name\":\"c3000\",\"tel\":[\"n3000\",\"second\"]}]}"));
    }

    @Test
    public void notGrantedWithoutAskingAnswersDenied() {
        assertTrue(web.call("1", "VikiContacts", "all", "{\"ask\":false}").contains("\"data\":{\"contacts\":[],\"denied\":true}"));
    }

    @Test
    public void askingRequestsThePermissionThenRejectsOrLists() {
        phone(1, "Anna", "111");
        // post rather than call, because the answer only comes after the permission result, so
        // answerRequest must run in between.
        web.post("1", "VikiContacts", "all", "{}");
        answerRequest(false);
        assertTrue(web.answer("1").contains("\"error\":{\"message\":\"denied\"}"));

        web = WebSide.start(); // an activity takes one permission request at a time
        web.post("2", "VikiContacts", "all", "{\"ask\":true}");
        answerRequest(true);
        assertTrue(web.answer("2").contains("\"data\":{\"contacts\":[{\"name\":\"Anna\",\"tel\":[\"111\"]}]}"));
    }

    /** The user answers the permission request that the plugin made. */
    private void answerRequest(boolean granted) {
        PermissionsRequest request = null;
        // Polls up to 500 times, 10 ms apart, running the looper each time so that the plugin's
        // request reaches the shadow activity.
        for (int i = 0; i < 500 && request == null; i++, WebSide.pause()) {
            web.last();
            request = shadowOf(web.activity).getLastRequestedPermission();
        }
        assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, request.requestedPermissions);
        // Granting on the application makes the permission state match the result array delivered
        // below.
        if (granted) grant();
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }
}
