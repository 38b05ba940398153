// Stand-in for the phone's SMS/MMS provider (authorities sms, mms, mms-sms), for runs and tests under
// Robolectric; installed by the tests and the launch command, never by the app.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * One instance answers all three authorities, on an in-memory SQLite database:
 * <ul>
 * <li>content://sms, sms/N, sms/inbox|sent|draft|outbox|failed|queued[/N] (the box is the type column);</li>
 * <li>content://mms, mms/N, mms/inbox|sent|drafts|outbox[/N] (msg_box), mms/part, mms/part/N
 *     (openFile on its _data file), mms/N/part, mms/N/addr;</li>
 * <li>content://mms-sms/conversations[/N] (the threads, kept up to date from sms and mms),
 *     canonical-addresses, canonical-address/N, threadID?recipient=...</li>
 * </ul>
 * Selections and sort orders are passed to SQLite unchanged. Like the phone, a message inserted without a
 * thread_id gets the thread of its address (one thread per set of canonical addresses), deleting an MMS
 * deletes its parts and addresses, and a thread left without messages by a delete goes away.
 */
public class TelephonyProvider extends ContentProvider {

    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox"};

    private static final String[] SCHEMA = {
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
            + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
            + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
            + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
            + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
            + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
            + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
            + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
            + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
            + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
            + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
            + " _data TEXT, text TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
            + " address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
            + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
            + " has_attachment INTEGER DEFAULT 0)",
        // every message with its date in milliseconds (MMS dates are seconds) and its text
        "CREATE VIEW msgs AS SELECT thread_id, date AS d, body AS s, read FROM sms UNION ALL"
            + " SELECT thread_id, date * 1000, COALESCE((SELECT text FROM part WHERE part.mid = pdu._id"
            + " AND part.ct = 'text/plain' ORDER BY seq, _id LIMIT 1), sub), read FROM pdu",
    };

    private static final String REFRESH_THREADS = "UPDATE threads SET"
        + " message_count = (SELECT COUNT(*) FROM msgs WHERE msgs.thread_id = threads._id),"
        + " date = COALESCE((SELECT MAX(d) FROM msgs WHERE msgs.thread_id = threads._id), date),"
        + " snippet = (SELECT s FROM msgs WHERE msgs.thread_id = threads._id ORDER BY d DESC LIMIT 1),"
        + " read = NOT EXISTS (SELECT 1 FROM msgs WHERE msgs.thread_id = threads._id AND msgs.read = 0),"
        + " has_attachment = EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid = pdu._id"
        + " WHERE pdu.thread_id = threads._id AND part.ct NOT IN ('text/plain', 'application/smil'))";

    private SQLiteOpenHelper helper;

    /** What a URI names: a table, a filter on it, and a column the path fixes for inserts. */
    private static final class Target {
        final String table, where, key;
        final long value;

        Target(String table, String where, String key, long value) {
            this.table = table;
            this.where = where;
            this.key = key;
            this.value = value;
        }
    }

    @Override
    public boolean onCreate() {
        // A null database name keeps the messages, threads and addresses in memory only, so they
        // are gone with the process, unlike the phone's provider, which stores them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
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

    private static Target target(Uri uri) {
        String authority = uri.getAuthority();
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String first = n > 0 ? s.get(0) : "";
        if ("sms".equals(authority)) {
            int box = Arrays.asList(SMS_BOXES).indexOf(first);
            if (n == 0) return new Target("sms", null, null, 0);
            if (n == 1 && isId(first)) return new Target("sms", "_id=" + first, null, 0);
            if (box > 0 && n == 1) return new Target("sms", "type=" + box, "type", box);
            if (box > 0 && n == 2 && isId(s.get(1))) {
                return new Target("sms", "type=" + box + " AND _id=" + s.get(1), "type", box);
            }
        } else if ("mms".equals(authority)) {
            int box = Arrays.asList(MMS_BOXES).indexOf(first);
            if (n == 0) return new Target("pdu", null, null, 0);
            if ("part".equals(first) && n == 1) return new Target("part", null, null, 0);
            if ("part".equals(first) && n == 2 && isId(s.get(1))) return new Target("part", "_id=" + s.get(1), null, 0);
            if (isId(first) && n == 1) return new Target("pdu", "_id=" + first, null, 0);
            if (isId(first) && n == 2 && "part".equals(s.get(1))) {
                return new Target("part", "mid=" + first, "mid", Long.parseLong(first));
            }
            if (isId(first) && n == 2 && "addr".equals(s.get(1))) {
                return new Target("addr", "msg_id=" + first, "msg_id", Long.parseLong(first));
            }
            if (box > 0 && n == 1) return new Target("pdu", "msg_box=" + box, "msg_box", box);
            if (box > 0 && n == 2 && isId(s.get(1))) {
                return new Target("pdu", "msg_box=" + box + " AND _id=" + s.get(1), "msg_box", box);
            }
        } else if ("mms-sms".equals(authority)) {
            if ("conversations".equals(first) && n == 1) return new Target("threads", null, null, 0);
            if ("conversations".equals(first) && n == 2 && isId(s.get(1))) {
                return new Target("threads", "_id=" + s.get(1), null, 0);
            }
            if ("canonical-addresses".equals(first) && n == 1) return new Target("canonical_addresses", null, null, 0);
            if ("canonical-address".equals(first) && n == 2 && isId(s.get(1))) {
                return new Target("canonical_addresses", "_id=" + s.get(1), null, 0);
            }
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    static String in(List<Long> ids) {
        StringBuilder b = new StringBuilder("(-1");
        for (Long id : ids) {
            b.append(',').append(id);
        }
        return b.append(')').toString();
    }

    static List<Long> longs(SQLiteDatabase db, String sql, String[] args) {
        List<Long> out = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) out.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return out;
    }

    private static String where(String where) {
        return where == null || where.isEmpty() ? "" : " WHERE " + where;
    }

    // ---- threads and canonical addresses ----

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static boolean sameAddress(String a, String b) {
        if (a.equalsIgnoreCase(b)) return true;
        // Two phone numbers count as one address only when their digits are identical, so 15550100
        // and 5550100 get separate canonical addresses and threads; the phone's provider compares
        // numbers more loosely.
        boolean phones = a.matches("[+0-9 ()./-]+") && b.matches("[+0-9 ()./-]+");
        return phones && !digits(a).isEmpty() && digits(a).equals(digits(b));
    }

    private static long canonicalId(SQLiteDatabase db, String address) {
        Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                if (c.getString(1) != null && sameAddress(c.getString(1), address)) return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insertOrThrow("canonical_addresses", null, v);
    }

    private static String recipientIds(SQLiteDatabase db, List<String> addresses) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String a : addresses) {
            if (a != null && !a.trim().isEmpty()) ids.add(canonicalId(db, a.trim()));
        }
        StringBuilder b = new StringBuilder();
        for (Long id : ids) {
            b.append(b.length() > 0 ? " " : "").append(id);
        }
        return b.toString();
    }

    /** The thread of this set of recipients, created when missing (as Threads.getOrCreateThreadId does). */
    private static long threadFor(SQLiteDatabase db, List<String> addresses) {
        String recipients = recipientIds(db, addresses);
        List<Long> found = longs(db, "SELECT _id FROM threads WHERE recipient_ids = ? ORDER BY _id", new String[]{recipients});
        if (!found.isEmpty()) return found.get(0);
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipients);
        v.put("date", System.currentTimeMillis());
        return db.insertOrThrow("threads", null, v);
    }

    /** A thread_id given by the caller gets a thread row if it has none. */
    private static void ensureThread(SQLiteDatabase db, long threadId, String address) {
        if (longs(db, "SELECT _id FROM threads WHERE _id = " + threadId, null).isEmpty()) {
            ContentValues v = new ContentValues();
            v.put("_id", threadId);
            v.put("recipient_ids", recipientIds(db, Collections.singletonList(address)));
            v.put("date", System.currentTimeMillis());
            db.insertOrThrow("threads", null, v);
        }
    }

    private void changed(SQLiteDatabase db, Uri uri) {
        db.execSQL(REFRESH_THREADS);
        android.content.ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        for (String authority : new String[]{"sms", "mms", "mms-sms"}) {
            cr.notifyChange(Uri.parse("content://" + authority), null);
        }
        cr.notifyChange(Uri.parse("content://mms-sms/conversations"), null);
    }

    // ---- ContentProvider ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c;
        List<String> s = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority()) && s.size() == 1 && "threadID".equals(s.get(0))) {
            long id;
            synchronized (this) {
                id = threadFor(db, uri.getQueryParameters("recipient"));
            }
            MatrixCursor m = new MatrixCursor(new String[]{"_id"});
            m.addRow(new Object[]{id});
            c = m;
        } else {
            Target t = target(uri);
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(t.table);
            if (t.where != null) qb.appendWhere(t.where);
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (t.key != null) v.put(t.key, t.value);
        long now = System.currentTimeMillis();
        Uri base;
        long id;
        switch (t.table) {
            case "sms": {
                if (v.getAsInteger("type") == null) v.put("type", 1);
                if (!v.containsKey("date")) v.put("date", now);
                if (!v.containsKey("read") && v.getAsInteger("type") != 1) v.put("read", 1);
                Long thread = v.getAsLong("thread_id");
                String address = v.getAsString("address");
                if (thread == null || thread <= 0) {
                    v.put("thread_id", threadFor(db, Collections.singletonList(address)));
                } else {
                    ensureThread(db, thread, address);
                }
                id = db.insertOrThrow("sms", "_id", v);
                base = Uri.parse("content://sms");
                break;
            }
            case "pdu": {
                if (v.getAsInteger("msg_box") == null) v.put("msg_box", 1);
                if (!v.containsKey("date")) v.put("date", now / 1000);
                if (!v.containsKey("read") && v.getAsInteger("msg_box") != 1) v.put("read", 1);
                Long thread = v.getAsLong("thread_id");
                if (thread != null && thread > 0) ensureThread(db, thread, null);
                // without a thread_id the thread is found when the first address is added
                id = db.insertOrThrow("pdu", "_id", v);
                base = Uri.parse("content://mms");
                break;
            }
            case "part": {
                id = db.insertOrThrow("part", "_id", v);
                String ct = v.getAsString("ct");
                if (v.getAsString("_data") == null && ct != null && !ct.startsWith("text/")
                        && !"application/smil".equals(ct)) {
                    // a file for the part's data, written and read through openFile
                    File dir = new File(getContext().getCacheDir(), "standin-mms-parts");
                    File file = new File(dir, "PART_" + id);
                    try {
                        dir.mkdirs();
                        file.createNewFile();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    ContentValues data = new ContentValues();
                    data.put("_data", file.getAbsolutePath());
                    db.update("part", data, "_id=" + id, null);
                }
                base = Uri.parse("content://mms/part");
                break;
            }
            case "addr": {
                id = db.insertOrThrow("addr", "_id", v);
                long mid = v.getAsLong("msg_id");
                String address = v.getAsString("address");
                if (address != null && !longs(db, "SELECT _id FROM pdu WHERE _id = " + mid
                        + " AND (thread_id IS NULL OR thread_id <= 0)", null).isEmpty()) {
                    ContentValues thread = new ContentValues();
                    thread.put("thread_id", threadFor(db, Collections.singletonList(address)));
                    db.update("pdu", thread, "_id=" + mid, null);
                }
                base = Uri.parse("content://mms/" + mid + "/addr");
                break;
            }
            case "canonical_addresses":
                if (v.getAsString("address") == null) throw new IllegalArgumentException("address is required");
                id = canonicalId(db, v.getAsString("address"));
                base = Uri.parse("content://mms-sms/canonical-address");
                break;
            default:
                throw new IllegalArgumentException("Insert not supported: " + uri);
        }
        changed(db, uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update(t.table, values, and(t.where, selection), selectionArgs);
        if (count > 0) changed(db, uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = and(t.where, selection);
        List<Long> threads = new ArrayList<>();
        int count;
        switch (t.table) {
            case "sms":
                threads = longs(db, "SELECT DISTINCT thread_id FROM sms" + where(where), selectionArgs);
                count = db.delete("sms", where, selectionArgs);
                break;
            case "pdu": {
                threads = longs(db, "SELECT DISTINCT thread_id FROM pdu" + where(where), selectionArgs);
                count = deleteMms(db, longs(db, "SELECT _id FROM pdu" + where(where), selectionArgs));
                break;
            }
            case "part":
                count = deleteParts(db, longs(db, "SELECT _id FROM part" + where(where), selectionArgs));
                break;
            case "threads": {
                threads = longs(db, "SELECT _id FROM threads" + where(where), selectionArgs);
                count = db.delete("sms", "thread_id IN " + in(threads), null);
                count += deleteMms(db, longs(db, "SELECT _id FROM pdu WHERE thread_id IN " + in(threads), null));
                break;
            }
            default:
                count = db.delete(t.table, where, selectionArgs);
        }
        db.execSQL(REFRESH_THREADS);
        db.delete("threads", "message_count = 0 AND _id IN " + in(threads), null);
        if (count > 0) changed(db, uri);
        return count;
    }

    private static int deleteMms(SQLiteDatabase db, List<Long> ids) {
        deleteParts(db, longs(db, "SELECT _id FROM part WHERE mid IN " + in(ids), null));
        db.delete("addr", "msg_id IN " + in(ids), null);
        return db.delete("pdu", "_id IN " + in(ids), null);
    }

    private static int deleteParts(SQLiteDatabase db, List<Long> ids) {
        Cursor c = db.rawQuery("SELECT _data FROM part WHERE _data IS NOT NULL AND _id IN " + in(ids), null);
        try {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        return db.delete("part", "_id IN " + in(ids), null);
    }

    /** The _data path and content type of content://mms/part/N, or null. */
    private String[] part(Uri uri) {
        Target t = target(uri);
        if (!"part".equals(t.table) || t.where == null || !t.where.startsWith("_id=")) return null;
        Cursor c = helper.getWritableDatabase().rawQuery("SELECT _data, ct FROM part WHERE " + t.where, null);
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    /** Opens the _data file of content://mms/part/N. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] part = part(uri);
        if (part == null || part[0] == null) throw new FileNotFoundException("No data for " + uri);
        return ParcelFileDescriptor.open(new File(part[0]), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<String> s = uri.getPathSegments();
        boolean item = !s.isEmpty() && isId(s.get(s.size() - 1));
        if ("sms".equals(uri.getAuthority())) {
            return item ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
        }
        if ("mms".equals(uri.getAuthority())) {
            String[] part = s.size() == 2 && "part".equals(s.get(0)) ? part(uri) : null;
            return part != null ? part[1] : "vnd.android-dir/mms";
        }
        return "vnd.android-dir/mms-sms";
    }
}
