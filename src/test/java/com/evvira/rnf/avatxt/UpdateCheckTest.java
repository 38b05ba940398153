/*
 * Tests that starting MainActivity schedules a repeating daily RTC_WAKEUP alarm for
 * AppUpdateService. It then checks that running the service with that alarm's intent logs the
 * installed version under fixed tags, and that a null intent logs nothing. logged returns the
 * newest message for a tag, or null when there is none.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvira.rnf.avatxt.services.AppUpdateService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Before
    public void install() {
        AppRun.freshInstall();
    }

    private static String logged(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Takes the newest entry, so earlier logs under the same tag do not count.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    @Test
    public void mainSchedulesADailyCheckThatLogsTheInstalledVersion() {
        AppRun.startFromSplash(new Intent(Intent.ACTION_MAIN));
        AlarmManager alarms = (AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent targets a service, and its saved intent is replayed against
        // the service below.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppUpdateService.class.getName(), intent.getComponent().getClassName());

        // handleIntent runs the service's work directly on the test thread.
        Robolectric.buildIntentService(AppUpdateService.class, intent).create().handleIntent();
        // Version "1.0", code 1 and "false" for update available are the values this run must log.
        assertEquals("1.0", logged("AU<>Latest Version"));
        assertEquals("1", logged("AU<>Latest Version Code"));
        assertEquals("false", logged("AU<>update available?"));
    }

    @Test
    public void aNullIntentChecksNothing() {
        // Android restarts a service with a null intent; IntentService hands it to its worker thread.
        AppUpdateService service = Robolectric.buildIntentService(AppUpdateService.class).create().get();
        // Passes a null intent with no flags and start id 1.
        service.onStartCommand(null, 0, 1);
        // The worker looper is a private IntentService field, reached by reflection; idling it
        // runs the queued null intent, so the empty-log checks happen after it has been handled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertTrue(ShadowLog.getLogsForTag("AU<>Latest Version").isEmpty());
        // Neither the version tag nor the AppUpdater tag may have any entry.
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").isEmpty());
    }
}
