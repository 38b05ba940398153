/*
 * Exposes the single SQLite table "thread" through two content URIs: the table URI (match code 1)
 * and a row URI ending in a numeric id (code 2). Each CRUD method gets the shared ThreadDatabase
 * helper, branches on the matched code and, when rows changed, notifies observers of the URI it
 * was given. applyBatch runs all operations in one transaction. It sets a per-thread flag that
 * silences the per-operation notifications, then sends one table-wide notification at the end.
 * query registers each cursor on the queried URI, so later writes tell its holders to reload.
 */
package com.evvira.rnf.avatxt.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ThreadContentProvider extends ContentProvider {

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Assigned in onCreate; every other method expects onCreate to have run first.
     */
    private ThreadDatabase database;
    /**
     * True only while applyBatch runs on the calling thread; an unset value counts as false, so
     * single calls on other threads still notify.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();

    static {
        uriMatcher.addURI(ThreadContract.CONTENT_AUTHORITY, ThreadContract.ThreadEntry.THREAD_TABLE_NAME,1);
        uriMatcher.addURI(ThreadContract.CONTENT_AUTHORITY, ThreadContract.ThreadEntry.THREAD_TABLE_NAME+"/#",2);
    }

    private Uri buildInsertUri(long id, Uri uri) {
        Uri rowUri = null;
        if (id > 0){
            rowUri = ContentUris.withAppendedId(uri, id);
            if(!isBatchMode()){
                getContext().getContentResolver().
                        notifyChange(rowUri, null);
            }
        }
        return rowUri;
    }

    /**
     * The null check comes first because unboxing an unset Boolean would throw.
     */
    private boolean isBatchMode() {
        return batchMode.get() != null && batchMode.get();
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        ContentProviderResult[] result = null;
        SQLiteDatabase database = this.database.getWritableDatabase();
        // Set before super.applyBatch, which calls this provider's insert, update and delete on
        // the same thread, so those calls skip their own notifications.
        batchMode.set(true);
        database.beginTransaction();

        try{
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction in
            // finally rolls back the whole batch.
            result = super.applyBatch(operations);
            database.setTransactionSuccessful();
            getContext().getContentResolver().
                    notifyChange(ThreadContract.ThreadEntry.contentUri,
                            null);
        }finally {

            // Cleared in finally so the thread-local holds nothing afterwards, whether the batch
            // succeeded or threw.
            batchMode.remove();
            database.endTransaction();
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int deletedRows = 0;
        SQLiteDatabase database = this.database.getWritableDatabase();
        switch (uriMatcher.match(uri))
        {
            // Table URI passes the caller's selection straight through; a null selection deletes
            // every row.
            case 1:
                deletedRows = database.
                        delete(
                                ThreadContract.ThreadEntry.THREAD_TABLE_NAME,
                                selection,
                                selectionArgs
                        );
                break;
            case 2:

                // Row URI ANDs the path id with any caller selection, e.g. .../thread/5 with
                // "sms_read = ?" becomes "_id = 5 AND sms_read = ?", and selectionArgs still bind
                // the caller's placeholders.
                String idSelection = ThreadContract.ThreadEntry._ID + " = "
                        + uri.getLastPathSegment();

                if(!TextUtils.isEmpty(selection)){

                         idSelection += " AND " + selection;
                }

                deletedRows = database.delete(
                        ThreadContract.ThreadEntry.THREAD_TABLE_NAME,
                        idSelection,
                        selectionArgs
                );
                break;
        }

        // No notification when nothing was deleted or a batch is running; an unmatched URI leaves
        // deletedRows at 0.
        if (deletedRows > 0 && !isBatchMode()){
            getContext().getContentResolver().
                    notifyChange(uri, null);
        }
        return deletedRows;
    }

    /**
     * Returns "" rather than null for an unmatched URI. Example for the table URI:
     * "vnd.android.cursor.dir/com.evvira.rnf.avatxt.database.ThreadContentProvider_thread".
     */
    @Override
    public String getType(Uri uri) {
        String type = "";
        switch (uriMatcher.match(uri)){
            case 1:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+
                ThreadContract.CONTENT_AUTHORITY+ "_" +
                ThreadContract.ThreadEntry.THREAD_TABLE_NAME;
                break;
            case 2:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+
                ThreadContract.CONTENT_AUTHORITY+ "_" +
                        ThreadContract.ThreadEntry.THREAD_TABLE_NAME;
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri insertUri = null;
        SQLiteDatabase database = this.database.getWritableDatabase();
        // Only the table URI inserts; a row URI or an unknown URI returns null without touching
        // the table.
        switch (uriMatcher.match(uri)){
            case 1:
                long rowId = database.insert(ThreadContract.ThreadEntry.THREAD_TABLE_NAME, null, values);
                insertUri = buildInsertUri(rowId, uri);
                break;
        }
        return insertUri;
    }

    @Override
    public boolean onCreate() {
        // Shares the process-wide helper; the database file is opened only on the first
        // get*Database call.
        database = ThreadDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        SQLiteDatabase database = this.database.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri))
        {
            case 1:
                queryBuilder.setTables(ThreadContract.ThreadEntry.THREAD_TABLE_NAME);
                // A table query with no sort order defaults to oldest-first by date; a row query
                // keeps whatever order the caller gave.
                sortOrder = TextUtils.isEmpty(sortOrder) ?
                        ThreadContract.ThreadEntry.dateColumn[0] + " ASC" :
                        sortOrder;

                break;
            case 2:
                queryBuilder.setTables(ThreadContract.ThreadEntry.THREAD_TABLE_NAME);
                // SQLiteQueryBuilder ANDs this id condition with the caller's selection.
                queryBuilder.appendWhere(ThreadContract.ThreadEntry._ID+" = "+
                        uri.getLastPathSegment()
                );
                break;
        }

        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for this URI and its descendants, so notifyChange on the table URI
        // or on a row URI under it marks the cursor's content as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int updatedRows = 0;
        SQLiteDatabase database = this.database.getWritableDatabase();
        // Same URI handling as delete: the table URI applies the caller's selection (null updates
        // every row), and the row URI puts "_id = <id> AND" in front of it.
        switch (uriMatcher.match(uri)){
            case 1:
                updatedRows = database.
                        update(
                                ThreadContract.ThreadEntry.THREAD_TABLE_NAME,
                                values,
                                selection,
                                selectionArgs
                        );
                break;
            case 2:
                String idSelection = ThreadContract.ThreadEntry._ID +" = "+
                        uri.getLastPathSegment();

                if(!TextUtils.isEmpty(selection)){
                    idSelection += " AND " + selection;
                }
                updatedRows = database.
                        update(
                                ThreadContract.ThreadEntry.THREAD_TABLE_NAME,
                                values,
                                idSelection,
                                selectionArgs
                        );
                break;

        }

        // Same rule as delete: notify only when rows changed outside a batch.
        if(updatedRows > 0 && !isBatchMode()){
            getContext().getContentResolver().
                    notifyChange(uri, null);
        }

        return updatedRows;
    }
}
