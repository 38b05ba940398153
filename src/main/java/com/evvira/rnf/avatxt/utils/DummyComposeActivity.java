/*
 * An activity that only calls the base onCreate and writes an error-level log line; it sets no
 * layout.
 */
package com.evvira.rnf.avatxt.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public class DummyComposeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("activity <>","dummycomposeactivity");

    }
}
