/*
 * Host stand-in for the phone's contacts provider (ContactsContract): a few phone book entries,
 * answered to the phone-number query the app makes (Phone.CONTENT_URI with NUMBER, DISPLAY_NAME,
 * _ID and CONTACT_ID columns). Photos are not kept: every other query answers an empty cursor.
 * Not app code. Register it with register() before the app reads contacts.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

public class ContactsProviderStandIn extends ContentProvider {
    /** id, display name, number: two app users (7771002, 7771003) and one non-user. */
    public static final String[][] ENTRIES = {
            {"1", "Hassan Ali", "+960 777-1002"},
            {"2", "Mariyam Zahir", "7771003"},
            {"3", "Zaid Naseem", "7779999"},
    };

    public static void register() {
        Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real contacts provider, selection, selectionArgs and sortOrder are ignored,
        // so every Phone.CONTENT_URI query gets all entries, and a null projection gives only an
        // _ID column.
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{Phone._ID} : projection);
        if (!uri.equals(Phone.CONTENT_URI)) {
            return cursor;
        }
        for (String[] entry : ENTRIES) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                String column = cursor.getColumnName(i);
                // _ID and CONTACT_ID both get the entry's id here, though the real provider's data
                // row id and contact id can differ.
                row[i] = column.equals(Phone.NUMBER) ? entry[2] : column.equals(Phone.DISPLAY_NAME) ? entry[1] : entry[0];
            }
            cursor.addRow(row);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
