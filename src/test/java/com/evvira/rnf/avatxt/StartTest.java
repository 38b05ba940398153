package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void install() {
        AppRun.freshInstall();
    }

    @Test
    public void splashAsksEachPermissionThenOpensHome() {
        Activity started = AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        assertTrue(started instanceof MainActivity);
        MainActivity main = (MainActivity) started;
        assertTrue(AppRun.current(main) instanceof HomeFragment);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.screen_home), toolbar.getTitle().toString());
    }
}
