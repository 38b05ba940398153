// Stand-in for the image picker library, whose obfuscated names the app calls; picks images from MediaStore.
package com.nguyenhoanglam.imagepicker.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

/** Builder that starts {@link ImagePickerActivity} for a result from a fragment. */
public final class a_2 {

    static final String EXTRA_FOLDER_MODE = "folderMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_IMAGE_TITLE = "imageTitle";
    static final String EXTRA_MULTIPLE = "multiple";
    static final String EXTRA_LIMIT = "limit";
    /** Result extra: ArrayList of the picked d.b_2 images. */
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    private final Fragment fragment;
    private boolean folderMode;
    private String folderTitle;
    private String imageTitle;
    private boolean multiple;
    private int limit = Integer.MAX_VALUE;

    private a_2(Fragment fragment) {
        this.fragment = fragment;
    }

    public static a_2 a(Fragment fragment) {
        return new a_2(fragment);
    }

    /** Shows each image's folder. */
    public a_2 a(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    public a_2 a(String folderTitle) {
        this.folderTitle = folderTitle;
        return this;
    }

    public a_2 b(String imageTitle) {
        this.imageTitle = imageTitle;
        return this;
    }

    /** Allows several images to be picked (default: one). */
    public a_2 a() {
        this.multiple = true;
        return this;
    }

    /** Most images that may be picked. */
    public a_2 b(int limit) {
        this.limit = limit;
        return this;
    }

    /** Starts the picker; the result comes to the fragment's onActivityResult under requestCode. */
    public void a(int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ImagePickerActivity.class);
        intent.putExtra(EXTRA_FOLDER_MODE, folderMode);
        intent.putExtra(EXTRA_FOLDER_TITLE, folderTitle);
        intent.putExtra(EXTRA_IMAGE_TITLE, imageTitle);
        intent.putExtra(EXTRA_MULTIPLE, multiple);
        intent.putExtra(EXTRA_LIMIT, limit);
        fragment.startActivityForResult(intent, requestCode);
    }
}
