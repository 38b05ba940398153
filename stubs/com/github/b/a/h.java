// Stand-in for the contacts query library, whose obfuscated names the app calls; reads ContactsContract.
package com.github.b.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** A query over ContactsContract.Contacts with optional where-equals filters. */
public final class h {

    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.CUSTOM_RINGTONE,
            ContactsContract.Contacts.CONTACT_STATUS,
    };

    private static final String[] PHONE_COLUMNS = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
    };

    private final Context context;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    h(Context context) {
        this.context = context;
    }

    /** Adds the condition "field equals value" (a null value matches a null column). */
    public h a(b_2.b_3 field, Object value) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        if (value == null) {
            selection.append(field.column).append(" IS NULL");
        } else {
            selection.append(field.column).append(" = ?");
            selectionArgs.add(String.valueOf(value));
        }
        return this;
    }

    /** Runs the query and returns the matching contacts with their phone numbers. */
    public List<b_2> a() {
        ContentResolver resolver = context.getContentResolver();
        List<b_2> result = new ArrayList<b_2>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_COLUMNS,
                selection.length() > 0 ? selection.toString() : null,
                selectionArgs.toArray(new String[0]),
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                Long id = idIndex < 0 || cursor.isNull(idIndex) ? null : cursor.getLong(idIndex);
                result.add(new b_2(id,
                        string(cursor, ContactsContract.Contacts.DISPLAY_NAME),
                        string(cursor, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE),
                        string(cursor, ContactsContract.Contacts.PHOTO_URI),
                        string(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI),
                        string(cursor, ContactsContract.Contacts.LOOKUP_KEY),
                        string(cursor, ContactsContract.Contacts.CUSTOM_RINGTONE),
                        string(cursor, ContactsContract.Contacts.CONTACT_STATUS),
                        id == null ? new ArrayList<g>() : phones(resolver, id)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static List<g> phones(ContentResolver resolver, long contactId) {
        List<g> numbers = new ArrayList<g>();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_COLUMNS,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return numbers;
        }
        try {
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            while (cursor.moveToNext()) {
                String number = string(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (number == null) {
                    continue;
                }
                int type = typeIndex < 0 || cursor.isNull(typeIndex) ? -1 : cursor.getInt(typeIndex);
                numbers.add(new g(number, g.a_2.of(type)));
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
