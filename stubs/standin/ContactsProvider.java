// Stand-in for the phone's contacts provider (authority com.android.contacts), for runs and tests under
// Robolectric; installed by the tests and the launch command, never by the app.
package standin;

import static standin.TelephonyProvider.and;
import static standin.TelephonyProvider.in;
import static standin.TelephonyProvider.longs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The ContactsContract tables on an in-memory SQLite database, with the URIs:
 * <ul>
 * <li>contacts, contacts/N, contacts/N/data, contacts/N/photo (photo data rows), contacts/filter/TEXT
 *     (display_name contains TEXT): _id, display_name, display_name_primary, photo_uri, photo_thumb_uri,
 *     lookup, has_phone_number, starred ...;</li>
 * <li>raw_contacts, raw_contacts/N, raw_contacts/N/data: _id, contact_id, account_name, account_type;</li>
 * <li>data, data/N, data/phones[/N], data/phones/filter/TEXT, data/emails[/N]: _id, contact_id,
 *     raw_contact_id, mimetype, data1..data15 and the contact's columns (display_name ...);</li>
 * <li>phone_lookup/NUMBER: one row per phone data row whose number matches (same digits, or one ending
 *     with the other when the shorter has at least 7): _id (the contact), display_name, number, type,
 *     label, photo_uri ...</li>
 * </ul>
 * As on the phone, inserting a raw contact creates its contact; the contact's display_name comes from its
 * name row (vnd.android.cursor.item/name: data1, else data2 + data3), else its first email or number;
 * deleting raw contacts deletes their data and the contacts left without raw contacts (deleting contacts
 * deletes their raw contacts). Selections and sort orders go to SQLite unchanged; ContentProvider's own
 * applyBatch calls insert, update and delete.
 */
public class ContactsProvider extends ContentProvider {

    static final String AUTHORITY = "com.android.contacts";
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    static final String PHOTO = "vnd.android.cursor.item/photo";

    private static final String CONTACT_COLUMNS = "display_name, photo_id, photo_uri, photo_thumb_uri, lookup,"
        + " starred, times_contacted, last_time_contacted, custom_ringtone, send_to_voicemail,"
        + " has_phone_number, in_visible_group, contact_last_updated_timestamp";

    private static String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        StringBuilder dataSelect = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            dataSelect.append(", d.data").append(i).append(" AS data").append(i);
        }
        // Here display_name_alt, sort_key and sort_key_alt all copy display_name, and
        // display_name_source is always 40; the phone's provider gives the family-name-first order
        // in display_name_alt, builds collation keys for sorting, and sets the source from the
        // kind of row the name came from.
        return new String[]{
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_id INTEGER,"
                + " photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                + " in_visible_group INTEGER NOT NULL DEFAULT 1, contact_last_updated_timestamp INTEGER)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
                + dataColumns + ")",
            "CREATE VIEW view_contacts AS SELECT _id, " + CONTACT_COLUMNS + ", display_name AS display_name_primary,"
                + " display_name AS display_name_alt, display_name AS sort_key, display_name AS sort_key_alt,"
                + " NULL AS contact_status FROM contacts",
            "CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS"
                + " account_name, r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version,"
                + " r.dirty AS dirty, r.deleted AS deleted, c.display_name AS display_name,"
                + " c.display_name AS display_name_primary, c.starred AS starred"
                + " FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id = c._id",
            "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                + " d.is_super_primary AS is_super_primary, d.data_version AS data_version" + dataSelect
                + ", r.account_name AS account_name, r.account_type AS account_type, c.display_name AS display_name,"
                + " c.display_name AS display_name_primary, c.display_name AS display_name_alt, c.photo_id AS photo_id,"
                + " c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.lookup AS lookup,"
                + " c.starred AS starred, c.times_contacted AS times_contacted,"
                + " c.last_time_contacted AS last_time_contacted, c.custom_ringtone AS custom_ringtone,"
                + " c.send_to_voicemail AS send_to_voicemail, c.has_phone_number AS has_phone_number,"
                + " c.in_visible_group AS in_visible_group,"
                + " c.contact_last_updated_timestamp AS contact_last_updated_timestamp, 40 AS display_name_source"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id",
            "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, " + CONTACT_COLUMNS + ","
                + " display_name AS display_name_primary, data1 AS number, data2 AS type, data3 AS label,"
                + " data4 AS normalized_number, _id AS data_id FROM view_data WHERE mimetype = '" + PHONE + "'",
        };
    }

    private static final String OF_CONTACT = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
        + " WHERE r.contact_id = contacts._id AND d.mimetype ";

    private static final String REFRESH_CONTACTS = "UPDATE contacts SET display_name = COALESCE("
        + "(SELECT COALESCE(NULLIF(d.data1, ''), NULLIF(TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, '')), ''))"
        + OF_CONTACT + "= '" + NAME + "' ORDER BY d._id LIMIT 1),"
        + " (SELECT d.data1" + OF_CONTACT + "= '" + EMAIL + "' ORDER BY d._id LIMIT 1),"
        + " (SELECT d.data1" + OF_CONTACT + "= '" + PHONE + "' ORDER BY d._id LIMIT 1)),"
        + " has_phone_number = EXISTS (SELECT 1" + OF_CONTACT + "= '" + PHONE + "')";

    private SQLiteOpenHelper helper;

    /** What a URI names: the view to read, the table to write, a filter, and a column fixed on insert. */
    private static final class Target {
        final String view, table, where, key, value;

        Target(String view, String table, String where, String key, String value) {
            this.view = view;
            this.table = table;
            this.where = where;
            this.key = key;
            this.value = value;
        }
    }

    @Override
    public boolean onCreate() {
        // A null database name keeps every table in memory, so all contacts vanish with the
        // process, unlike the phone's provider, which keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema()) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isId(String s) {
        return s.matches("\\d+");
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String first = n > 0 ? s.get(0) : "";
        String second = n > 1 ? s.get(1) : "";
        String third = n > 2 ? s.get(2) : "";
        if ("contacts".equals(first)) {
            if (n == 1) return new Target("view_contacts", "contacts", null, null, null);
            if (n == 2 && isId(second)) return new Target("view_contacts", "contacts", "_id=" + second, null, null);
            if (n == 3 && isId(second) && "data".equals(third)) {
                return new Target("view_data", "data", "contact_id=" + second, null, null);
            }
            if (n == 3 && isId(second) && "photo".equals(third)) {
                return new Target("view_data", "data", "contact_id=" + second + " AND mimetype=" + quote(PHOTO), null, null);
            }
            if ("filter".equals(second) && n <= 3) {
                // This stub matches any display name that contains the text anywhere, while the
                // phone's provider matches the filter against the start of words in names and
                // other contact fields.
                return new Target("view_contacts", null, "display_name LIKE " + quote("%" + third + "%"), null, null);
            }
        } else if ("raw_contacts".equals(first)) {
            if (n == 1) return new Target("view_raw_contacts", "raw_contacts", null, null, null);
            if (n == 2 && isId(second)) return new Target("view_raw_contacts", "raw_contacts", "_id=" + second, null, null);
            if (n == 3 && isId(second) && "data".equals(third)) {
                return new Target("view_data", "data", "raw_contact_id=" + second, "raw_contact_id", second);
            }
        } else if ("data".equals(first)) {
            String kind = "phones".equals(second) ? PHONE : "emails".equals(second) ? EMAIL : null;
            if (n == 1) return new Target("view_data", "data", null, null, null);
            if (n == 2 && isId(second)) return new Target("view_data", "data", "_id=" + second, null, null);
            String ofKind = "mimetype=" + quote(kind == null ? "" : kind);
            if (kind != null && n == 2) return new Target("view_data", "data", ofKind, "mimetype", kind);
            if (kind != null && n == 3 && isId(third)) {
                return new Target("view_data", "data", ofKind + " AND _id=" + third, "mimetype", kind);
            }
            if (kind != null && "filter".equals(third) && n <= 4) {
                String text = n == 4 ? s.get(3) : "";
                String digits = text.replaceAll("[^0-9]", "");
                return new Target("view_data", null, ofKind + " AND (display_name LIKE " + quote("%" + text + "%")
                    + (digits.isEmpty() ? "" : " OR data1 LIKE " + quote("%" + digits + "%")) + ")", null, null);
            }
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    /** Same number: the same digits, or one ends with the other and the shorter has at least 7 digits. */
    static boolean sameNumber(String a, String b) {
        if (a == null || b == null) return false;
        if (a.trim().equalsIgnoreCase(b.trim())) return true;
        String x = a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
        if (x.isEmpty() || y.isEmpty()) return false;
        return x.equals(y) || (Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x)));
    }

    /** The ids of the rows of t's view matched by the URI and the selection. */
    private static List<Long> ids(SQLiteDatabase db, Target t, String selection, String[] args) {
        String where = and(t.where, selection);
        return longs(db, "SELECT _id FROM " + t.view + (where == null ? "" : " WHERE " + where), args);
    }

    private void changed(SQLiteDatabase db, Uri uri) {
        db.execSQL(REFRESH_CONTACTS);
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> s = uri.getPathSegments();
        if (!s.isEmpty() && "directories".equals(s.get(0))) {
            // the two directories every phone has: the default (0) and the local invisible one (1)
            String[] columns = projection != null ? projection : new String[]{"_id", "displayName"};
            // Only _id and typeResourceId get values here, and every other requested column is
            // null; the phone's provider fills the directory rows, for instance with their
            // authority and package.
            MatrixCursor m = new MatrixCursor(columns);
            for (long id = 0; id <= 1; id++) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = "_id".equals(columns[i]) ? (Object) id : "typeResourceId".equals(columns[i]) ? (Object) 0 : null;
                }
                m.addRow(row);
            }
            return m;
        }
        if (!s.isEmpty() && "phone_lookup".equals(s.get(0))) {
            String number = s.size() > 1 ? s.get(1) : "";
            List<Long> matches = new ArrayList<>();
            Cursor c = db.rawQuery("SELECT data_id, number FROM view_phone_lookup ORDER BY data_id", null);
            try {
                while (c.moveToNext()) {
                    if (sameNumber(c.getString(1), number)) matches.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
            qb.setTables("view_phone_lookup");
            qb.appendWhere("data_id IN " + in(matches));
        } else {
            Target t = target(uri);
            qb.setTables(t.view);
            if (t.where != null) qb.appendWhere(t.where);
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY));
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (t.key != null) v.put(t.key, t.value);
        long id;
        if ("raw_contacts".equals(t.table)) {
            Long contact = v.getAsLong("contact_id");
            if (contact == null || longs(db, "SELECT _id FROM contacts WHERE _id=" + contact, null).isEmpty()) {
                // Every raw contact gets a contact of its own here unless contact_id names an
                // existing one, whereas the phone's provider joins raw contacts into contacts by
                // its own aggregation rules.
                contact = db.insertOrThrow("contacts", "_id", new ContentValues());
                ContentValues lookup = new ContentValues();
                // The lookup key is only the text standin- followed by the contact id, unlike the
                // phone's provider, which builds lookup keys from the raw contacts behind the
                // contact.
                lookup.put("lookup", "standin-" + contact);
                db.update("contacts", lookup, "_id=" + contact, null);
            }
            v.put("contact_id", contact);
            id = db.insertOrThrow("raw_contacts", null, v);
        } else if ("data".equals(t.table)) {
            if (v.getAsLong("raw_contact_id") == null || v.getAsString("mimetype") == null) {
                throw new IllegalArgumentException("raw_contact_id and mimetype are required");
            }
            // Rows are stored as given: nothing fills data4 of a phone row with the normalized
            // number, and a photo row never sets the contact's photo_id, photo_uri or
            // photo_thumb_uri, all of which the phone's provider derives on insert.
            id = db.insertOrThrow("data", null, v);
        } else {
            throw new UnsupportedOperationException("Insert not supported: " + uri);
        }
        changed(db, uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + t.table), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.table == null) throw new UnsupportedOperationException("Update not supported: " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows change only in the columns given, whereas the phone's provider also marks a raw
        // contact dirty and raises its version when a caller other than a sync adapter changes it.
        int count = db.update(t.table, values, "_id IN " + in(ids(db, t, selection, selectionArgs)), null);
        if (count > 0) changed(db, uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.table == null) throw new UnsupportedOperationException("Delete not supported: " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> ids = ids(db, t, selection, selectionArgs);
        int count;
        if ("data".equals(t.table)) {
            count = db.delete("data", "_id IN " + in(ids), null);
        } else {
            List<Long> raw = "contacts".equals(t.table)
                ? longs(db, "SELECT _id FROM raw_contacts WHERE contact_id IN " + in(ids), null) : ids;
            // Raw contacts and their data rows are removed at once, while the phone's provider,
            // for callers other than sync adapters, only sets the deleted flag and leaves the
            // removal to the sync adapter.
            db.delete("data", "raw_contact_id IN " + in(raw), null);
            int rawCount = db.delete("raw_contacts", "_id IN " + in(raw), null);
            int contactCount = db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts"
                + " WHERE contact_id IS NOT NULL)", null);
            count = "contacts".equals(t.table) ? contactCount : rawCount;
        }
        if (count > 0) changed(db, uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        boolean item = !s.isEmpty() && s.get(s.size() - 1).matches("\\d+");
        if ("contacts".equals(first)) return item ? "vnd.android.cursor.item/contact" : "vnd.android.cursor.dir/contact";
        if ("raw_contacts".equals(first)) {
            return item ? "vnd.android.cursor.item/raw_contact" : "vnd.android.cursor.dir/raw_contact";
        }
        if ("phone_lookup".equals(first)) return "vnd.android.cursor.dir/phone_lookup";
        if (s.size() > 1 && "phones".equals(s.get(1))) return item ? PHONE : "vnd.android.cursor.dir/phone_v2";
        if (s.size() > 1 && "emails".equals(s.get(1))) return item ? EMAIL : "vnd.android.cursor.dir/email_v2";
        return "vnd.android.cursor.dir/data";
    }
}
