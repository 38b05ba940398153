/*
 * Robolectric tests that hand ACTION_SEND intents to the splash the way another app would, then
 * check the content on the compose screen of the MainActivity that results. shareInto asserts that
 * route, a MainActivity with ComposeFragment current, before it returns the view. Each test
 * therefore only checks the field the shared data should fill.
 */
package com.evvira.rnf.avatxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.adapters.SelectedImageAdapter;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void install() {
        // Each test starts from AppRun.freshInstall.
        AppRun.freshInstall();
    }

    /** Shares into the splash as another app does and returns the compose screen's view. */
    private static View shareInto(Intent send) {
        // setAction changes and returns the same intent, so callers pass only the type and extras.
        Activity started = AppRun.startFromSplash(send.setAction(Intent.ACTION_SEND));
        assertTrue(started instanceof MainActivity);
        assertTrue(AppRun.current((MainActivity) started) instanceof ComposeFragment);
        return AppRun.current((MainActivity) started).getView();
    }

    @Test
    public void sharedTextArrivesInTheMessageField() {
        // Plain text sent as EXTRA_TEXT must appear unchanged in the message field.
        View compose = shareInto(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at the station"));
        assertEquals("See you at the station", ((EditText) compose.findViewById(R.id.edtText)).getText().toString());
    }

    @Test
    public void sharedImageArrivesInTheAttachmentStrip() throws Exception {
        // Writes a real 300 by 200 PNG into the cache directory, so the file URI points at data
        // that can be decoded.
        File photo = new File(AppRun.app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View compose = shareInto(new Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        LinearLayout editor = (LinearLayout) compose.findViewById(R.id.msgEditor);
        // The editor holds only the attachment strip, a RecyclerView at child 0, whose adapter
        // exposes the loaded images.
        assertEquals(1, editor.getChildCount());
        SelectedImageAdapter strip = (SelectedImageAdapter) ((RecyclerView) editor.getChildAt(0)).getAdapter();
        assertEquals(1, strip.getItemCount());
        // scaled to the compose screen's 500 px, keeping the 3:2 shape
        assertEquals(500, strip.getImage(0).getWidth());
        // 200 × 500 / 300 = 333.33, which ends up as 333 rows of pixels.
        assertEquals(333, strip.getImage(0).getHeight());
    }
}
