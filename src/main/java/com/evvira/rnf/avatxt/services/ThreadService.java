package com.evvira.rnf.avatxt.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.evvira.rnf.avatxt.models.MessageItem;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.utils.AppFlags;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Copies the SMS and MMS messages of one thread into the app's thread content provider.
 * Skips the work while AppFlags.enabled shows that an insert is still running.
 */

public class ThreadService extends IntentService implements Serializable{

    /**
     * Per-request buffer: onHandleIntent replaces it with a new list, scanSms and scanMms append
     * to it, and insertMessages receives this same list as items. IntentService handles intents
     * one at a time on a single worker thread, so two requests never touch it at once.
     */
    ArrayList<MessageItem> messages;



    public ThreadService() {
        super("ThreadService");
    }


    /**
     * Picks one address for MMS message id from its addr rows. A value that parses as a number
     * once hyphens are removed always wins, and a later numeric row overwrites an earlier one. A
     * non-numeric value is kept only while nothing has been found. For rows "abc" then "555-1234",
     * address becomes "abc", then "555-1234". Returns null when the cursor is null or has no rows.
     */
    private String loadMmsAddress(int id) {

        String address = null;
        String selection = new String("msg_id=" + id);
        String uriStr = "content://mms/" + id + "/addr";
        Uri uriAddress = Uri.parse(uriStr);
        Cursor addressCursor = getApplicationContext().getContentResolver().query(uriAddress, null,
                selection, null, null);
        if (addressCursor != null && addressCursor.moveToFirst()) {
            do {
                String number = addressCursor.getString(addressCursor.getColumnIndex("address"));
                if (number != null) {
                    try {
                        Long.parseLong(number.replace("-", ""));
                        address = number;
                    } catch (NumberFormatException nfe) {
                        if (address == null) {
                            address = number;
                        }
                    }
                }
            } while (addressCursor.moveToNext());
        }
        if (addressCursor != null) {
            addressCursor.close();
        }
        return address;
    }

    /**
     * Checks whether an MMS with this id is in the inbox. Returns false only when the query yields
     * a cursor with zero rows; a null cursor counts as existing.
     */
    private boolean mmsExists(String id){
        String selectionPart = "_id =" + id;
        Uri uri = Telephony.Mms.Inbox.CONTENT_URI;

        Cursor cursor = getContentResolver().query(uri, null, selectionPart, null, null);
        if(cursor != null && cursor.getCount()<=0){
            cursor.close();
            return false;
        }

        if(cursor != null){
            cursor.close();
        }

        return true;

    }

	/**
	 * Appends one MessageItem marked "SMS" per SMS row of the thread, oldest first. Returns
	 * without adding anything when the query gives no cursor or no rows.
	 */
	public void scanSms(String threadNum){

        System.out.println(
                "==============================ScanSMS()==============================");

        Log.d("testing", "TreadService: putSmsIntoDb");
        Uri uri = Uri.parse("content://sms");
        String[] reqCols = new String[]{"*"};
        Cursor cur = getContentResolver().query(uri, null, "thread_id = ?", new String[]{threadNum}, "date asc");
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) {
                cur.close();
            }
            return;
        }

        do {
            String msg = "";
            for (int idx = 0; idx < cur.getColumnNames().length; idx++) {
                msg += cur.getColumnNames()[idx] + ": " + cur.getString(idx) + ", ";
            }

            System.out.println("--------------------SMS------------------");

            String smsIdString, phoneNum, bodyText, readString, dateString, typeString, threadId;

            smsIdString = cur.getString(cur.getColumnIndex("_id"));
            // _id, read and type go through Integer.valueOf, which throws NumberFormatException on
            // a null or non-numeric column value and ends the scan.
            int smsId = Integer.valueOf(smsIdString);
            phoneNum = cur.getString(cur.getColumnIndex("address"));
            bodyText = cur.getString(cur.getColumnIndex("body"));
            readString = cur.getString(cur.getColumnIndex("read"));
            int read = Integer.valueOf(readString);
            // SMS dates are taken as stored, without the scaling scanMms applies to MMS dates.
            long date = cur.getLong(cur.getColumnIndex("date"));
            typeString = cur.getString(cur.getColumnIndex("type"));
            int type = Integer.valueOf(typeString);
            threadId = cur.getString(cur.getColumnIndex("thread_id"));

            MessageItem message = new MessageItem(smsId, phoneNum, bodyText, read,date, type, threadId, "SMS",
                    null,null,-1,null,1,-1);

            messages.add(message);

        } while (cur.moveToNext());

        if (cur != null) {
            cur.close();
        }

    }

    /**
     * Fills the list through the two scans, then builds one insert operation per item and applies
     * all of them in a single applyBatch call. The empty check runs after scanning, so it depends
     * on items being the messages field; a thread with 3 SMS and 2 MMS sends 5 inserts.
     */
    public void insertMessages(ArrayList<MessageItem> items,String threadId){

        Log.d("testing", "TreadService: bulk insert");
        // Set before scanning so intents that arrive during the work skip it; it is cleared when
        // the work ends, whether or not anything was inserted.
        AppFlags.enabled = true;
        scanSms(threadId);
        scanMms(threadId);

        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

        if (contentProviderOperations.size() > 0) {
            contentProviderOperations.clear();
        }

        // An empty thread still clears the flag, so later intents are not skipped.
        if(items == null || items.isEmpty()){
            AppFlags.enabled = false;
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            contentProviderOperations.add(ContentProviderOperation.newInsert(ThreadContract.ThreadEntry.contentUri)
                    .withValue("sms_id",items.get(i).getSmsId())
                    .withValue("address",items.get(i).getAddress())
                    .withValue("sms_text_body",items.get(i).getSmsTextBody())
                    .withValue("sms_read",items.get(i).getSmsRead())
                    .withValue("date",items.get(i).getDate())
                    .withValue("sms_type",items.get(i).getSmsType())
                    .withValue("thread_id",items.get(i).getThreadId())
                    .withValue("message_type",items.get(i).getMessageType())
                    .withValue("mms_image_uri",items.get(i).getMmsImageUri())
                    .withValue("mms_audio_uri",items.get(i).getMmsAudioUri())
                    .withValue("mms_id",items.get(i).getMmsId())
                    .withValue("mms_text_body",items.get(i).getMmsTextBody())
                    .withValue("mms_read",items.get(i).getMmsRead())
                    .withValue("mms_type",items.get(i).getMmsType())
                    .build());
        }

        try {
            Log.d("testing", "TreadService: applyBatch");
            // The authority string must match the provider behind
            // ThreadContract.ThreadEntry.contentUri. On success and on any caught exception alike,
            // the flag ends up cleared.
            getContentResolver().applyBatch("com.evvira.rnf.avatxt.database.ThreadContentProvider", contentProviderOperations);
            if(AppFlags.enabled)
                AppFlags.enabled = false;
        } catch (Exception e) {
            AppFlags.enabled = false;
            Log.d("testing", "TreadService: exception " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Appends one MessageItem marked "MMS" per MMS row of the thread in date order, collecting its
     * address, inbox presence and parts.
     */
    public void scanMms(String threadNum){

        System.out.println(
                "==============================ScanMMS()==============================");

        String selectionPart = "thread_id = ?";
        Uri uri = Uri.parse("content://mms");
        String[] reqCols = new String[]{"*"};
        Cursor cur = getContentResolver().query(uri, null, selectionPart, new String[]{threadNum}, "date asc");

        if(cur == null || !cur.moveToFirst()){
            if (cur != null) {
                cur.close();
            }
            return;
        }

        do {
            String messageId = cur.getString(cur.getColumnIndex("_id"));
            String address = loadMmsAddress(Integer.valueOf(cur.getString(cur
                    .getColumnIndex("_id"))));
            // MMS dates are stored in seconds and SMS dates in milliseconds, so multiplying by
            // 1000 puts both on one scale: 1,500,000,000 becomes 1,500,000,000,000.
            long date = cur.getLong(cur.getColumnIndex("date")) * 1000;
            // exists is 1 when mmsExists reports the id in the inbox, or its query returns no
            // cursor; otherwise it is 0.
            int exists = mmsExists(cur.getString(cur.getColumnIndex("_id"))) ? 1:0;
            String threadId = cur.getString(cur.getColumnIndex("thread_id"));
            String imageUri = null;
            String audioUri = null;
            String textBody = null;

            Uri partURI = Uri.parse("content://mms/part");
            String partSelection = "mid = " + messageId;
            Cursor partCursor = getContentResolver().query(partURI, null, partSelection, null, null);
            if(partCursor != null){

                while(partCursor.moveToNext()){

                    String partId = partCursor.getString(partCursor.getColumnIndex("_id"));
                    String type = partCursor.getString(partCursor.getColumnIndex("ct"));
                    if ("text/plain".equals(type)) {
                        textBody = partCursor.getString(partCursor.getColumnIndex("text"));
                    } else{
                        if(type.contains("image")){
                            imageUri = "content://mms/part/" + partId;
                        }
                        else if (type.contains("audio")){
                            audioUri = "content://mms/part/" + partId;
                        }
                    }
                }
            }

            if(partCursor != null)
                partCursor.close();

            // Only the last text, image and audio part of the message is kept
            MessageItem messageItem = new MessageItem(-1,address,null,1,date,-1,threadId,"MMS",
                    imageUri,audioUri, Integer.valueOf(messageId),textBody,1,exists);


            messages.add(messageItem);

        } while (cur.moveToNext());

        cur.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

            Log.d("testing","ThreadService: onHandleIntent()");
            String threadId = intent.getStringExtra("ThreadId");
            messages = new ArrayList<MessageItem>();

            if (TextUtils.isEmpty(threadId))
                return;

            // An intent that arrives while the flag is set is dropped, not retried, so its thread
            // is not copied by that intent.
            if(AppFlags.enabled && threadId != null){
                Log.d("testing", "ThreadService: working plz  w8");
            }else{
                Log.d("testing","ThreadService: process started");
                insertMessages(messages, threadId);
            }
    }

}
