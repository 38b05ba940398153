/*
 * A receiver that only logs the incoming action at error level, followed by <>; a null action logs
 * as null<>.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DummySmsReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("DummySmsReciever",intent.getAction()+"<>");
    }
}
