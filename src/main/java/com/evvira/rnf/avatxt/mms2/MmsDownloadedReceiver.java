/*
 * Reacts to the library's "MMS downloaded" callback by looking up the message's sender address in
 * the MMS provider and broadcasting it, limited to this app's own package. Download errors are
 * only logged.
 */
package com.evvira.rnf.avatxt.mms2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.klinker.android.send_message.MmsReceivedReceiver;

/**
 * Receives the library's broadcast when a new MMS message has been downloaded and stored, and
 * tells the app who sent it.
 */
public class MmsDownloadedReceiver extends MmsReceivedReceiver
{
    @Override
    public void onMessageReceived(Context context, Uri messageUri) {
        //Get the sender address (type 137 is "from")
        String sender = null;
        // The message id is the last path segment of the stored message's URI, and its addresses
        // sit under /addr of that id.
        Uri uriAddress = Uri.parse("content://mms/" + messageUri.getLastPathSegment() + "/addr");
        Cursor addressCursor = context.getContentResolver().query(uriAddress, null, "type=137", null, null);
        // Only the first matching row is used; with no row, the broadcast still goes out with a
        // null sender.
        if (addressCursor.moveToFirst()) {
            sender = addressCursor.getString(addressCursor.getColumnIndex("address"));
        }
        addressCursor.close();

        context.sendBroadcast(new Intent("com.evvira.rnf.avatxt.NEW_MMS_DOWNLOADED")
                .putExtra("mmsSenderAddress", sender).setPackage(context.getPackageName()));
    }

    @Override
    public void onError(Context context, String error) {
        Log.e("MmsDownloadedReceiver", error);
    }
}
