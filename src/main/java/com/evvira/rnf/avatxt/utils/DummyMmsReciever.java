/*
 * A receiver whose onReceive does nothing; its only effect is an error-level log line each time an
 * instance is constructed.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DummyMmsReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public DummyMmsReciever() {
        Log.e("activity <>","dummymmsreceiver");
    }
}
