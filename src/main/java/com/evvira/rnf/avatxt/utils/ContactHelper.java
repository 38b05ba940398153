/*
 * Static helpers for conversation screens and the notification path: bitmap scaling and loading,
 * soft keyboard and compose field setup, resetting the local thread table before a load, and
 * lookups against the contacts and SMS/MMS providers. No state is kept between calls; each method
 * works only from its arguments, the preferences and the providers. The thread lookups chain: a
 * number's canonical address id leads to a conversation row, and that row leads to a thread id.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evvira.rnf.avatxt.database.ThreadDatabase;
import com.evvira.rnf.avatxt.database.ThreadSchema;
import com.evvira.rnf.avatxt.models.ConversationSummary;
import com.evvira.rnf.avatxt.services.ThreadService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ContactHelper {

    /**
     * Fits the bitmap in a wantedSize square, keeping its aspect ratio, so the longer side becomes
     * wantedSize. For 400x200 and 100 the ratio is 2, giving 100x50; for 200x400 it is 0.5, giving
     * 50x100; a square takes the else branch and becomes 100x100.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspectRatio = width / (float) height;
        int finalWidth = 0;
        int finalHeight = 0;

        if (aspectRatio > 1) {
            finalWidth = (int) ((float) wantedSize);
            finalHeight = (int) ((float) wantedSize / aspectRatio);
        } else {
            finalWidth = (int) ((float) wantedSize * aspectRatio);
            finalHeight = (int) ((float) wantedSize);
        }

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }

    /**
     * Any exception from the service lookup or the hide call is printed and swallowed.
     */
    public static void hideKeyboard(Context context, IBinder binder) {
        try {
            InputMethodManager imm = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static void configureInput(Context ctx, EditText composeView) {

        SharedPreferences prefs = AppSettings.getInstance(ctx).getPreferences();
        // Read from the shared AppSettings preferences; false when never set.
        boolean enable_keyboard = prefs.getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false);
        if (enable_keyboard) {
            // With the preference on, TYPE_NULL keeps the soft keyboard from opening for this
            // field, while its text stays selectable.
            composeView.setInputType(InputType.TYPE_NULL);
            composeView.setTextIsSelectable(true);
        } else {
            composeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
        }
        // Applies to both branches so the field can wrap onto several lines.
        composeView.setSingleLine(false);
    }
    /**
     * Order matters: the thread table is dropped and recreated empty, and the database closed,
     * before ThreadService is started with the ThreadId extra, so the service begins from an empty
     * table.
     */
    public static void loadConversation(Context context, String threadId) {


        Log.d("testing","load conversation");
        final ThreadDatabase threadDatabase = new ThreadDatabase(context);

        final Intent threadLoadIntent = new Intent(context, ThreadService.class);
        threadLoadIntent.putExtra("ThreadId", threadId);

        threadDatabase.getWritableDatabase().execSQL("DROP TABLE IF EXISTS thread");
        threadDatabase.getWritableDatabase().execSQL(ThreadSchema.ThreadTable.createTableSql);
        threadDatabase.close();
        context.startService(threadLoadIntent);


    }
    /**
     * Opens the URI string through the content resolver and decodes it. Returns null when the
     * stream cannot be opened or the data does not decode, since both failures are swallowed.
     */
    public static Bitmap loadBitmap(Context ctx, String loc) {

        Uri imageUri = Uri.parse(loc);
        Bitmap decodedBitmap = null;
        InputStream attachedMediaStream = null;
        try {
            attachedMediaStream = ctx.getContentResolver().openInputStream(imageUri);
            decodedBitmap = BitmapFactory.decodeStream(attachedMediaStream);
        } catch (IOException e) {
        } finally {
            if (attachedMediaStream != null) {
                try {
                    attachedMediaStream.close();
                } catch (IOException e) {
                }
            }
        }
        return decodedBitmap;

    }
    /**
     * Looks the number up through the contacts PhoneLookup filter and returns the first match's
     * display name. With no match or no cursor it falls back to the number itself, or to Unknown
     * when the number is null or empty.
     */
    public static String getContactName(Context context, String phone) {
        final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        final String[] projection = { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(phone)) {
            return  "Unknown";
        }
        return phone;
    }
    public static String   getContactId(Context context, String phone) {
        final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        final String[] projection = { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {

                String id = null;
                // Every matching row overwrites id, so the last row's contact id wins; with no
                // rows the result is null.
                while (cursor.moveToNext()) {
                    id = cursor.getString(cursor
                            .getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                }



                return id;
            } finally {
                cursor.close();
            }
        }



        return null;
    }

    /**
     * toContacts may hold several comma-separated numbers. The thread id of the first matching SMS
     * row is returned, or null when none match.
     */
    public static String getThreadId(Context context, String toContacts) {
        List<Integer> threadIds=new ArrayList<>();
        String mobileNumber=toContacts;

        String CONVERSATION_COLUMN_PROJECTION[] = {Telephony.Sms._ID, Telephony.Sms.THREAD_ID};
        // Each comma-free run becomes one placeholder: for 111,222 the selection is address IN
        // (?,?), and the split gives the two arguments in the same order.
        String SMS_WHERE_SELECTION = Telephony.Sms.ADDRESS + " IN (" + mobileNumber.replaceAll("[^,]+", "?") + ")";
        String smsWhereSelectionArgs[] = mobileNumber.split(",");

        // Get the conversation for the contacts
        Cursor conversations = context.getContentResolver().query(
               Telephony.Sms.CONTENT_URI,
                CONVERSATION_COLUMN_PROJECTION,
                SMS_WHERE_SELECTION,
                smsWhereSelectionArgs,null
        );




        int ThreadIdColumnIndex = conversations.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID);

        while(conversations.moveToNext()) {
            threadIds.add(conversations.getInt(ThreadIdColumnIndex));
        }

        conversations.close();
        if(threadIds.size()>0)
        {
            return String.valueOf(threadIds.get(0));
        }
        return null;
    }

    /**
     * Returns the _id of the first canonical address row whose address equals the number exactly,
     * or null when there is no row or no cursor.
     */
    public static String getCanonicalAddressId(Context context, String msisdn) {
        String canonicalAddressId = null;
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://mms-sms/canonical-addresses"),
                new String[] { "_id" },
                "address = ?",
                new String[] { msisdn },
                null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToNext();
                canonicalAddressId = cursor.getString(cursor
                        .getColumnIndex("_id"));
            }
            cursor.close();
        }
        return canonicalAddressId;
    }

    /**
     * Two queries: first the number's canonical address id, then a conversation row whose
     * recipient_ids field equals that id.
     */
    public static String getThreadIdForAddress(Context context, String mobile) {
        Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
        Cursor cursor = context.getContentResolver().query(uri, null, "address=?", new String[]{mobile}, null);
        // Stays empty when the number has no canonical row, and the conversation query then runs
        // with an empty id.
        String canonicalAddressId = "";
        try {
            if (cursor.moveToFirst()) {
                canonicalAddressId = cursor.getString(cursor.getColumnIndex("_id"));
            }
        }
        finally {
            //super important that the cursor is closed, or else you'll get a massive memory leak !
            cursor.close();
        }

        Uri conversationsUri = Uri.parse("content://mms-sms/conversations?simple=true");
        Cursor conversationCursor = context.getContentResolver().query(conversationsUri, null, "recipient_ids=?", new String[]{canonicalAddressId}, null);
        ConversationSummary conversationSummary=new ConversationSummary();
        // Only the first conversation row is wrapped in a summary.
        if (conversationCursor.moveToNext()) {
            conversationSummary=new ConversationSummary(context,conversationCursor);
        }
        conversationCursor.close();

        // Returns the summary's threadId when it is set, else null.
        if(conversationSummary!=null && conversationSummary.threadId!=null)
            return  conversationSummary.threadId;
        return null;
    }}
