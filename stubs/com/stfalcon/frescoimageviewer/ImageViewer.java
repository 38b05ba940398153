// Stand-in for the Fresco full-screen image viewer library, whose obfuscated names the app calls; shows an image in a full-screen Dialog.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/** Full-screen viewer for one image of a list, with an optional overlay view on top. */
public final class ImageViewer {

    private ImageViewer() {
    }

    /** Collects the images (their URI strings via toString), start position and overlay. */
    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private int startPosition;
        private View overlayView;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        /** Position of the image to show first. */
        public Builder<T> a(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        /** Shows the image at the start position full screen; back dismisses it. Nothing for an empty list. */
        public Dialog b() {
            if (images == null || images.isEmpty()) {
                return null;
            }
            int position = Math.max(0, Math.min(startPosition, images.size() - 1));

            FrameLayout root = new FrameLayout(context);
            SimpleDraweeView image = new SimpleDraweeView(context);
            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // Only the image at the start position is shown, and this stub offers no swiping to
            // the other images of the list, unlike the library's viewer, which pages through all
            // of them.
            image.setImageURI(Uri.parse(String.valueOf(images.get(position))));
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (overlayView != null) {
                if (overlayView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                }
                root.addView(overlayView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.show();
            return dialog;
        }
    }
}
