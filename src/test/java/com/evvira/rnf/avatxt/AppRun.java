/*
 * Drives the app under Robolectric the way the phone would: freshInstall resets the app's
 * process-wide statics and installs and seeds the host-side replacements, startFromSplash runs the
 * splash and its permission prompts through to MainActivity, and startMain brings MainActivity up
 * and runs the services it starts. The other helpers act on a running MainActivity (tap, hear,
 * current) and on the main looper, which each one idles, so their effects are done before they
 * return. Every helper uses the Robolectric application and the main looper, so tests call them in
 * order on the test thread.
 */
package com.evvira.rnf.avatxt;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.activities.SplashActivity;
import com.evvira.rnf.avatxt.database.ThreadDatabase;
import com.evvira.rnf.avatxt.services.AppUpdateService;
import com.evvira.rnf.avatxt.services.ThreadService;
import com.evvira.rnf.avatxt.utils.AppFlags;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.HostStandIns;
import store.StoreBilling;

/** Runs the app the way Android does under Robolectric: fresh state, the host stand-ins, the splash. */
public final class AppRun {
    private AppRun() {
    }

    /** Clears the app's process-wide singletons (a new process on a phone), installs and seeds the stand-ins. */
    public static HostStandIns.Seeded freshInstall() {
        // The singletons are cleared before the install and seed, so the seeding builds new ones
        // against this run's application and not against one left over from an earlier test.
        setStatic(AppSettings.class, "instance", null);
        setStatic(ThreadDatabase.class, "instance", null);
        setStatic(com.github.b.a.c_2.class, "context", null);
        AppFlags.enabled = false;
        StoreBilling.reset();
        HostStandIns.install();
        HostStandIns.Seeded seeded = HostStandIns.seed(app());
        // Blocks until the language table has loaded, so the tests never see a half-loaded table.
        awaitLanguages();
        return seeded;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** AppSettings reads the language table on a thread of its own; a code lookup waits for it. */
    public static void awaitLanguages() {
        AppSettings.getInstance(app()).getLanguageCode();
    }

    /**
     * Starts SplashActivity with the intent, lets its two seconds pass, grants each permission it
     * asks for in turn, and starts the activity it hands over to. Returns that activity, or the
     * splash when it finished without handing over.
     */
    public static Activity startFromSplash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Three seconds of looper time is more than the splash's two-second delay, so its
        // hand-over or permission request has happened by now.
        idle(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest answered = null;
        while (true) {
            Intent next = shadowOf(app()).getNextStartedActivity();
            // A permission prompt also comes in as a started activity, so it is skipped; the first
            // other activity is the hand-over and is started as MainActivity.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                return startMain(next);
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // No request, or the same one that was just answered, means the splash is waiting on
            // nothing more, so the loop ends there.
            if (request == null || request == answered) {
                return splash;
            }
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            // A single GRANTED result is passed whatever the number of permissions asked for.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle(Duration.ZERO);
        }
    }

    /** Starts MainActivity as Android does, up to the focus of its window. */
    public static MainActivity startMain(Intent intent) {
        intent.setClass(app(), MainActivity.class);
        // setup() runs create, start, post-create and resume, and the window focus is added on top
        // because some views react only once the window has focus.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(Duration.ZERO);
        runStartedServices();
        return main;
    }

    /** Starts MainActivity as a new-message notification for the conversation does (its extras). */
    public static MainActivity openConversation(String threadId, String name, String number) {
        return startMain(new Intent().putExtra("ThreadId", threadId)
                .putStringArrayListExtra("Address", new ArrayList<>(Collections.singletonList(name)))
                .putStringArrayListExtra("phoneno", new ArrayList<>(Collections.singletonList(number))));
    }

    /** Android runs the services the app starts: ThreadService and AppUpdateService, in order. */
    public static void runStartedServices() {
        Intent intent;
        // Drains the started-services queue, so a service that starts another is followed in the
        // same loop; any service other than these two is taken off the queue without running.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(ThreadService.class.getName())) {
                // Each service runs its one intent and is destroyed again, the way an
                // IntentService ends after its work.
                Robolectric.buildIntentService(ThreadService.class, intent).create().handleIntent().destroy();
            } else if (name.equals(AppUpdateService.class.getName())) {
                Robolectric.buildIntentService(AppUpdateService.class, intent).create().handleIntent().destroy();
            }
        }
        idle(Duration.ZERO);
    }

    public static void idle(Duration duration) {
        if (duration.isZero()) {
            // Zero runs only the tasks already due; a nonzero duration also moves the clock
            // forward, so delayed posts within that span run too.
            shadowOf(getMainLooper()).idle();
        } else {
            shadowOf(getMainLooper()).idleFor(duration);
        }
    }

    /** A finger taps the middle of the view: touch down and up on its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the view's centre in window coordinates: a view at (100, 200) that is
            // 80 by 40 gets both events at (140, 220), sent through the root view so normal touch
            // dispatch finds the target.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        idle(Duration.ZERO);
    }

    /** The speech recognizer MainActivity listens with hears the text (RecognitionListener.onResults). */
    public static void hear(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        // Goes to the most recently created recognizer, so MainActivity must have started
        // listening; its listener then routes the text as if it had been spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle(Duration.ZERO);
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The value of an object's own field, for state no view shows (a handler's queued tasks). */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Finds only fields declared on the object's runtime class, not on its superclasses; any
        // other name throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // A null owner is used because the field is static; a missing field or a failed access
            // is rethrown unchecked so a test fails at once.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
