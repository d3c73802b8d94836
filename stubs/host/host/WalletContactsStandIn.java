/*
 * Host stand-in for the phone's contacts provider (authority com.android.contacts): the phone book
 * the app reads through its ContentResolver to find friends. It answers the Phone query with the
 * rows given, and grants READ_CONTACTS as a user would. Not app code.
 */
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class WalletContactsStandIn extends ContentProvider {
    private static String[][] rows = new String[0][];

    /** Installs the phone book: each row is {name, number}; the user has granted the permission. */
    public static void install(String[]... contacts) {
        rows = contacts;
        Robolectric.setupContentProvider(WalletContactsStandIn.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID});
        for (int i = 0; i < rows.length; i++) {
            cursor.addRow(new Object[] {rows[i][1], rows[i][0], i + 1, String.valueOf(i + 1)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
