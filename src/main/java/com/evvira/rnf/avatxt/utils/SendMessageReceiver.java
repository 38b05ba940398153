/*
 * Shows a short toast with the sent-message success string when the action is the app's
 * SEND_MESSAGE action; any other action does nothing.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evvira.rnf.avatxt.R;

public class SendMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.evvira.rnf.avatxt.SEND_MESSAGE")) {
            Toast.makeText(context, context.getString(R.string.success_send_msg), Toast.LENGTH_SHORT).show();

        }
    }
}
