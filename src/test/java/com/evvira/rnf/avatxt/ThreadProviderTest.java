/*
 * Tests the thread content provider through the app's ContentResolver and counts change
 * notifications with an observer on the table URI and everything under it. row builds a message
 * row in thread "7", putting the text in sms_text_body or mms_text_body according to type. texts
 * reads back that same column for each row, so the two helpers must agree on the SMS/MMS split.
 * The tests cover insert, query, update and delete on table and item URIs, batches that notify
 * once and roll back as a whole, MIME types, and URIs the provider does not match.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evvira.rnf.avatxt.database.ThreadContract;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadProviderTest {

    private static final Uri TABLE = ThreadContract.ThreadEntry.contentUri;
    private ContentResolver resolver;
    /**
     * Raised by the observer; each test compares it after writes to count how many notifications
     * they caused.
     */
    private int notifications;

    @Before
    public void install() {
        AppRun.freshInstall();
        resolver = AppRun.app().getContentResolver();
        // notifyForDescendants is true, so changes reported on item URIs are counted as well.
        resolver.registerContentObserver(TABLE, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notifications++;
            }
        });
    }

    private static ContentValues row(String type, int smsId, int mmsId, String text, long date) {
        ContentValues v = new ContentValues();
        v.put("message_type", type);
        v.put("sms_id", smsId);
        v.put("mms_id", mmsId);
        // SMS rows fill sms_text_body and any other type fills mms_text_body; the id that does not
        // apply is passed as -1.
        v.put(type.equals("SMS") ? "sms_text_body" : "mms_text_body", text);
        v.put("date", date);
        v.put("thread_id", "7");
        return v;
    }

    /** The given column of the rows the URI names, in the provider's order. */
    private ArrayList<String> texts(Uri uri, String selection) {
        ArrayList<String> out = new ArrayList<>();
        // A null projection returns every column, so message_type and both body columns can be
        // read; rows come in the provider's own sort order.
        Cursor c = resolver.query(uri, null, selection, null, null);
        while (c.moveToNext()) {
            String type = c.getString(c.getColumnIndex("message_type"));
            // For each row, reads the body column that row() filled for its type.
            out.add(c.getString(c.getColumnIndex(type.equals("SMS") ? "sms_text_body" : "mms_text_body")));
        }
        c.close();
        return out;
    }

    @Test
    public void insertQueryUpdateAndDeleteRowsAndItems() {
        // Two single inserts, each notifying once, give the count of 2 checked below.
        Uri sms = resolver.insert(TABLE, row("SMS", 11, -1, "later", 2000));
        Uri mms = resolver.insert(TABLE, row("MMS", -1, 1, "earlier", 1000));
        assertEquals(2, notifications);
        assertEquals(2, resolver.bulkInsert(TABLE, new ContentValues[]{row("SMS", 12, -1, "third", 3000),
                row("SMS", 13, -1, "fourth", 4000)}));

        // the table comes oldest first; an item URI names its own row
        assertEquals(Arrays.asList("earlier", "later", "third", "fourth"), texts(TABLE, null));
        assertEquals(Arrays.asList("later"), texts(sms, null));

        ContentValues read = new ContentValues();
        read.put("sms_read", 1);
        // An item URI updates only its own row, and adding a selection that row fails gives 0, so
        // the item id and the selection both apply.
        assertEquals(1, resolver.update(sms, read, null, null));
        assertEquals(0, resolver.update(sms, read, "message_type = 'MMS'", null));
        // sms_id > 11 matches the rows with ids 12 and 13; the MMS row has sms_id -1, and row 11
        // was updated just before.
        assertEquals(2, resolver.update(TABLE, read, "sms_id > 11", null));
        // 1 + 2 = 3 rows are now marked read.
        assertEquals(3, resolver.query(TABLE, null, "sms_read = 1", null, null).getCount());

        // deleting an item removes that row and no other
        assertEquals(1, resolver.delete(sms, null, null));
        assertEquals(Arrays.asList("earlier", "third", "fourth"), texts(TABLE, null));
        assertEquals(1, resolver.delete(mms, null, null));
        // After the two item deletes, only the two thread-7 rows from the bulk insert remain.
        assertEquals(2, resolver.delete(TABLE, "thread_id = ?", new String[]{"7"}));
        assertEquals(0, resolver.query(TABLE, null, null, null, null).getCount());
    }

    @Test
    public void batchInsertsNotifyOnceAndFailAsAWhole() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(TABLE).withValues(row("SMS", 1, -1, "one", 1)).build());
        batch.add(ContentProviderOperation.newInsert(TABLE).withValues(row("SMS", 2, -1, "two", 2)).build());
        // Two inserts applied as one batch give two results but a single notification, not two.
        assertEquals(2, resolver.applyBatch(ThreadContract.CONTENT_AUTHORITY, batch).length);
        assertEquals(1, notifications);
        assertEquals(Arrays.asList("one", "two"), texts(TABLE, null));

        // an insert the table refuses rolls back the whole batch and notifies nobody
        batch.add(ContentProviderOperation.newInsert(TABLE).withValue("no_such_column", 1).build());
        // The third insert writes a column the table lacks, so the batch must throw; fail()
        // catches the case where it does not.
        try {
            resolver.applyBatch(ThreadContract.CONTENT_AUTHORITY, batch);
            fail();
        } catch (OperationApplicationException expected) {
        }
        // The count and rows are unchanged: the first two inserts of the failed batch were undone,
        // or there would be four rows.
        assertEquals(1, notifications);
        assertEquals(Arrays.asList("one", "two"), texts(TABLE, null));
    }

    @Test
    public void typesAndUnknownUris() {
        // Id 3 is arbitrary; getType depends only on the URI's shape.
        Uri item = ContentUris.withAppendedId(TABLE, 3);
        assertEquals("vnd.android.cursor.dir/com.evvira.rnf.avatxt.database.ThreadContentProvider_thread", resolver.getType(TABLE));
        assertEquals("vnd.android.cursor.item/com.evvira.rnf.avatxt.database.ThreadContentProvider_thread", resolver.getType(item));

        resolver.insert(TABLE, row("SMS", 1, -1, "kept", 1));
        Uri unknown = Uri.withAppendedPath(ThreadContract.contentUri, "messages");
        assertEquals("", resolver.getType(unknown));
        // An unmatched URI and an insert aimed at an item URI are both refused with null.
        assertNull(resolver.insert(unknown, row("SMS", 2, -1, "lost", 2)));
        assertNull(resolver.insert(item, row("SMS", 2, -1, "lost", 2)));
        ContentValues read = new ContentValues();
        read.put("sms_read", 1);
        assertEquals(0, resolver.update(unknown, read, null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        // The kept row is the only row and is still unread, so the update on the unknown URI
        // touched nothing; notifications stays at 1 from the one real insert.
        assertEquals(Arrays.asList("kept"), texts(TABLE, "sms_read IS NULL"));
        assertEquals(1, notifications);
    }
}
