/*
 * A RelativeLayout overlay for a Fresco SimpleDraweeView that inflates view_image_overlay and
 * wires its btnShare button to save what the drawee shows. The image is written as a JPEG under
 * Pictures/AVATXT on primary storage, after which the media scanner is notified and a toast is
 * shown. The drawee is passed in and read only through its drawing cache; the overlay does not
 * display it. setShareText only stores a string in a field.
 */
package com.evvira.rnf.avatxt.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvira.rnf.avatxt.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageOverlayView extends RelativeLayout {

    private SimpleDraweeView imageView;
    private String shareText;

    public ImageOverlayView(Context context, SimpleDraweeView imageView) {
        super(context);
        this.imageView = imageView;
        initView();
    }

    private void saveImageToGallery() {
        imageView.setDrawingCacheEnabled(true);
        // The drawing cache is a bitmap of what the view currently renders; if it is null,
        // compress throws, the catch below handles it and nothing is saved.
        Bitmap bitmap = imageView.getDrawingCache();
        FileOutputStream output = null;
        String root = Environment.getExternalStorageDirectory().toString();
        root = root + "/Pictures";
        File sdDir = new File(root + "/AVATXT");
        sdDir.mkdirs();
        // The name has one-second resolution, so two saves in the same second replace each other
        // through the delete below.
        String imageName = "Image-" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
        File file = new File(sdDir, imageName);
        if (file.exists()) file.delete();
        try {
            output = new FileOutputStream(file);
            // Compress into a JPEG image at 90% quality
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning skips the media scan and the toast, while finally still closes the stream.
            return;
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat a single-file scan is requested; older releases get a mount broadcast
            // for the whole folder.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            getContext().sendBroadcast(mediaScanIntent);
        } else {
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + sdDir)));
        }
        Toast.makeText(getContext(), "Image Saved", Toast.LENGTH_SHORT).show();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.view_image_overlay, this);
        // Clicking btnShare saves the image.
        view.findViewById(R.id.btnShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImageToGallery();
            }
        });
    }

    public void setShareText(String text) {
        this.shareText = text;
    }
}
