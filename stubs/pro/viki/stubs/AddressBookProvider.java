/*
 * Stand-in for the phone's address book, which Robolectric does not have: a ContentProvider for
 * authority com.android.contacts that keeps the phone rows it is given (contact id, display name,
 * number) in SQLite and answers queries on them with the caller's projection, selection and sort
 * order. Tests register it with Robolectric.setupContentProvider.
 */
package pro.viki.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class AddressBookProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (" + Phone.CONTACT_ID + ", " + Phone.DISPLAY_NAME + ", " + Phone.NUMBER + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("phones", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("phones", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("phones", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
