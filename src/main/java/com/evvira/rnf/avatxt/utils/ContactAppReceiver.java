/*
 * Receives broadcasts and only writes an error-level log line; nothing is read from the intent.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ContactAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("intent <>","received");
    }
}
