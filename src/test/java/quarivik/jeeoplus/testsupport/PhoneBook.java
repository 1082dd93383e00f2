/*
 * Stands in for the phone's contacts provider in Robolectric tests. Each add records a name and
 * number in a static list; the first add since clear also registers one provider instance under
 * the contacts authority with ShadowContentResolver. query answers every read with a MatrixCursor
 * holding one row per recorded contact. The class lock guards the list and provider reference
 * shared by add, isEmpty, clear and query, and insert, delete and update all throw.
 */
package quarivik.jeeoplus.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts (the contacts provider), as the app reads them: names with mobile numbers. */
public final class PhoneBook extends ContentProvider {

    /**
     * Each entry is {displayName, phoneNumber}, kept in the order added, which is also the row
     * order query returns.
     */
    private static final List<String[]> sContacts = new ArrayList<>();
    private static PhoneBook sProvider;

    /** Adds a contact (e.g. "+91 7012345678") to the phone's contacts. */
    public static synchronized void add(String displayName, String phoneNumber) {
        // Registration happens only while no provider is held, so on the first add or the first
        // after clear; emptying the list here makes the new provider start with no contacts.
        if (sProvider == null) {
            sContacts.clear();
            sProvider = new PhoneBook();
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, sProvider);
        }
        sContacts.add(new String[] {displayName, phoneNumber});
    }

    /** Adds the account's owner with its number in international form. */
    public static void add(TestAccount account) {
        // For region "91" and number "7012345678" this stores "+91 7012345678".
        add(account.displayName, "+" + account.region + " " + account.phoneNumber);
    }

    static synchronized boolean isEmpty() {
        // True both before any add and with no contacts; registerInApp waits for roster
        // registration only when this is false.
        return sProvider == null || sContacts.isEmpty();
    }

    /** A fresh process has a fresh provider registry: the next add registers the provider again. */
    static synchronized void clear() {
        sContacts.clear();
        sProvider = null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Same lock as the static synchronized methods, so an add cannot change the list while it
        // is being read.
        synchronized (PhoneBook.class) {
            // Columns follow the caller's projection; the uri, selection, arguments and sort order
            // are ignored, so every contact is returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : sContacts) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                            row[i] = contact[0];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER:
                            row[i] = contact[1];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE:
                            // Every contact counts as a mobile number with a phone number.
                            row[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER:
                            row[i] = 1;
                            break;
                        default:
                            // Columns other than the four above are left null.
                            row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Contacts change only through add, never through the resolver.
        throw new UnsupportedOperationException("not a phone book change: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not a phone book change: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not a phone book change: " + uri);
    }
}
