/*
 * Activity that only writes an error-level log entry when it is created and sets no content view.
 */
package com.evvira.rnf.avatxt.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public class DummyLauncher extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("activity <>", "dummylauncher");
    }
}
