/*
 * Runs the nested Screen test through JUnitCore, so the app can be started and captured outside
 * the surefire suite. main() prints each failure's trace and exits with 0 only when the run
 * succeeded, which lets a script check the result. Screen writes the PNG to the path in the
 * launch.out system property, or to the default path when that property is unset.
 */
package com.evvira.rnf.avatxt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app outside the test suite: boots Robolectric, installs and seeds the host stand-ins,
 * starts the manifest's MAIN/LAUNCHER activity, grants the permissions it asks for one by one, lets
 * it hand over to MainActivity and writes a screenshot.
 *
 *   mvn -q test-compile exec:exec@launch     (screenshot: target/screenshots/launch.png)
 */
public final class Launch {
    public static void main(String[] args) {
        // Must be set before the run below creates the Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Screen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not picked up by surefire (nested class); run through main() above. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test
        public void launch() throws Exception {
            AppRun.freshInstall();
            Context context = AppRun.app();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            // Throws if the manifest declares no launcher activity; the first match becomes the
            // intent's explicit target.
            intent.setClassName(context, found.get(0).activityInfo.name);
            Activity activity = AppRun.startFromSplash(intent);
            // Two seconds of idle time let the splash's delayed hand-over run before the capture.
            AppRun.idle(java.time.Duration.ofSeconds(2));
            File out = new File(System.getProperty("launch.out", "target/screenshots/launch.png"));
            View root = activity.getWindow().getDecorView();
            // Width and height come from the laid-out decor view; a size of zero would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Going through the absolute file keeps getParentFile() non-null even for a bare
            // relative file name.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + out.getAbsolutePath());
        }
    }
}
