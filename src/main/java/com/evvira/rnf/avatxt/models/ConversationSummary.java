/*
 * Maps one row of a conversations cursor into public fields. getCanonicalAddress resolves a single
 * recipient id to an address through the mms-sms canonical-address provider. recipientAddresses
 * and messageIds start empty, and nothing here fills them.
 */
package com.evvira.rnf.avatxt.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ConversationSummary {



    public String threadId;
    public long date;
    public int messageCount;
    public String recipientIds;
    public String snippet;
    public int snippetCharset;
    public int read;
    public int hasAttachment;
    public String messageType;

    public ArrayList<String> recipientAddresses = new ArrayList<String>();
    public ArrayList<String> messageIds = new ArrayList<String>();



    public ConversationSummary() {
    }



    /**
     * Fills fields only when the row's recipient_ids value is non-empty; otherwise every field
     * keeps its default (null strings, zero numbers), so callers must handle a null threadId.
     * Columns are looked up by name, so the cursor needs _id, date, message_count, recipient_ids,
     * snippet, snippet_cs, read and has_attachment.
     */
    public  ConversationSummary(Context context, Cursor cur) {
            if(!TextUtils.isEmpty( cur.getString(cur.getColumnIndex("recipient_ids"))))
            {

                // An empty _id becomes a single space and an empty snippet an empty string, so
                // neither field is null once this branch runs.
                threadId = !TextUtils.isEmpty( cur.getString(cur.getColumnIndex("_id")) ) ? cur.getString(cur.getColumnIndex("_id")) : " ";
                date = cur.getLong(cur.getColumnIndex("date"));
                messageCount = cur.getInt(cur.getColumnIndex("message_count"));
                recipientIds = !TextUtils.isEmpty( cur.getString(cur.getColumnIndex("recipient_ids")) ) ? cur.getString(cur.getColumnIndex("recipient_ids")) : "-1";
                snippet = !TextUtils.isEmpty( cur.getString(cur.getColumnIndex("snippet")) ) ? cur.getString(cur.getColumnIndex("snippet")) : "";
                snippetCharset = cur.getInt(cur.getColumnIndex("snippet_cs"));
                read = cur.getInt(cur.getColumnIndex("read"));
                hasAttachment = cur.getInt(cur.getColumnIndex("has_attachment"));
                // The type comes only from has_attachment: 1 gives "MMS", any other value "SMS".
                messageType = hasAttachment == 1  ? "MMS" : "SMS";
            }
    }

    /**
     * Queries the canonical address for this id and returns the resolved address of the last row,
     * or "" when the cursor is null or empty. Hyphens are stripped only for the numeric test; the
     * returned text keeps them.
     */
    public String getCanonicalAddress(int id, Context context) {

        Uri uri = Uri.parse("content://mms-sms/canonical-address/"+id);

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String address = null;
        if (cursor != null && cursor.moveToFirst()) {
            String previous = null;
            // A missing or non-numeric address falls back to the one from the previous row, if any.
            do {
                address = cursor.getString(cursor.getColumnIndex("address"));
                if (address != null) {
                    try {
                        // Example: rows "555-1234" then "Info". The first parses as 5551234 and is
                        // kept; the second fails and is replaced by "555-1234", which is returned.
                        // A non-numeric first row has no previous value and is kept as is.
                        Long.parseLong(address.replace("-",""));
                    }
                    catch (NumberFormatException nfe) {
                        if (previous != null) {
                            address = previous;
                        }
                    }
                } else {
                    address = previous;
                }
                previous = address;
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return address == null ? "" : address;
    }
}
