/*
 * Base activity for the app's screens. Every creation registers a daily repeating alarm that
 * starts AppUpdateService, first firing about five seconds later. showFragment swaps a
 * title-tagged fragment into a container, and launchActivity starts another screen as a fresh
 * task. initToolbar fills the toolbar field, and setToolbarTitle and setTitle both write to that
 * field, so subclasses must call initToolbar first.
 */
package com.evvira.rnf.avatxt.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.fragments.BaseFragment;
import com.evvira.rnf.avatxt.services.AppUpdateService;

import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {


    protected Toolbar toolbar;

    /**
     * Builds the trigger time as now plus 5 s and repeats every INTERVAL_DAY. Request code 0 and
     * flags 0 give a PendingIntent that matches on every call, so AlarmManager cancels the earlier
     * alarm for it rather than adding a second one.
     */
    private void scheduleUpdateCheck() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        Intent intent = new Intent(this, AppUpdateService.class);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP reads the trigger as wall-clock time and wakes the device when it fires.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }

    /**
     * The fragment's title is both the key passed to getSupportFragmentManager().findFragmentByTag and the tag passed with the
     * transaction. An existing BaseFragment found under it is used in place of fragment, and
     * nothing happens if the chosen one isShowing.
     */
    public void showFragment(int container, BaseFragment fragment, boolean addWithAnim) {
        android.support.v4.app.Fragment chosen = this.getSupportFragmentManager().findFragmentByTag(fragment.getTitle());
        if (!(chosen instanceof BaseFragment)) {
            chosen = fragment;
        } else {
            chosen = (BaseFragment) chosen;
        }

        if (!((BaseFragment) chosen).isShowing()) {

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (addWithAnim) {
                // The four animations are enter, exit, pop enter and pop exit, so the swap fades
                // both ways.
                transaction.setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                );
            }
            // replace drops whatever sits in container and adds the chosen fragment under its
            // title, which is what lets a later call find it by tag. commitAllowingStateLoss still
            // commits after state was saved, but that change may be lost on restore.
            transaction.replace(container, ((BaseFragment) chosen), ((BaseFragment) chosen).getTitle()).commitAllowingStateLoss();
        }
    }

    protected void launchActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // CLEAR_TASK needs NEW_TASK to take effect. Together they empty the current task, so the
        // started activity becomes its root and Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void setToolbarTitle(String title) {
        this.toolbar.setTitle(title);
    }

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs on each onCreate of every subclass, including re-creation. Each run replaces
        // the existing alarm and moves its first trigger to 5 s later.
        scheduleUpdateCheck();
    }

    @Override
    public void setTheme(int style) {

        super.setTheme(style);
    }

    @Override
    public void setTitle(int text) {
        // toolbar is null until initToolbar has run.
        toolbar.setTitle(text);
    }
}
