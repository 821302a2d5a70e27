package pro.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONObject;
import org.junit.Before;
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
    private WebSide web;
    private PermissionsRequest lastRequest;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        web = WebSide.start();
    }

    private void phone(int id, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, id);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** The JSON that the bridge hands to window.Capacitor.fromNative. */
    static JSONObject fromNative(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private String contacts(String id, boolean ask) throws Exception {
        JSONObject answer = fromNative(web.call(id, "VikiContacts", "all", "{\"ask\":" + ask + "}"));
        return answer.getJSONObject("data").toString();
    }

    @Test
    public void grantedListsContactsByIdInNameOrderWithoutBlankNumbers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        phone(1, "Vera", " +7 900 1 ");
        phone(2, "Anna", "111");
        phone(3, "Boris", " ");
        phone(1, "Vera", "222");
        phone(2, "Anna", null);
        assertEquals("{\"contacts\":[{\"name\":\"Anna\",\"tel\":[\"111\"]},{\"name\":\"Vera\",\"tel\":[\"+7 900 1\",\"222\"]}]}",
            contacts("1", false));
    }

    @Test
    public void keepsAtMost3000ContactsEachWithAllItsNumbers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        for (int i = 1; i <= 3001; i++) phone(i, String.format("c%04d", i), "n" + i);
        phone(3000, "c3000", "second");
        JSONObject data = new JSONObject(contacts("1", false));
        assertEquals(3000, data.getJSONArray("contacts").length());
        assertEquals("{\"name\":\"c3000\",\"tel\":[\"n3000\",\"second\"]}",
            data.getJSONArray("contacts").getJSONObject(2999).toString());
    }

    @Test
    public void notGrantedWithoutAskingAnswersDenied() throws Exception {
        assertEquals("{\"contacts\":[],\"denied\":true}", contacts("1", false));
    }

    @Test
    public void askingRequestsThePermissionThenRejectsOrLists() throws Exception {
        phone(1, "Anna", "111");
        web.post("1", "VikiContacts", "all", "{}");
        answerRequest(PackageManager.PERMISSION_DENIED);
        JSONObject answer = fromNative(web.answer("1"));
        assertEquals("denied", answer.getJSONObject("error").getString("message"));

        web = WebSide.start(); // an activity takes one permission request at a time
        web.post("2", "VikiContacts", "all", "{\"ask\":true}");
        answerRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"contacts\":[{\"name\":\"Anna\",\"tel\":[\"111\"]}]}", fromNative(web.answer("2")).getJSONObject("data").toString());
    }

    /** The user answers the permission request that the plugin made. */
    private void answerRequest(int result) throws Exception {
        PermissionsRequest request = null;
        for (int i = 0; i < 500 && (request == null || request == lastRequest); i++) {
            web.last();
            request = shadowOf(web.activity).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertTrue(request != lastRequest && request.requestedPermissions[0].equals(Manifest.permission.READ_CONTACTS));
        lastRequest = request;
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    }
}
