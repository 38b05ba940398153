// Stand-in for the image picker library, whose obfuscated names the app calls; picks images from MediaStore.
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.d.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the external MediaStore images (newest first) with checkboxes; "Done" returns the checked
 * ones as a parcelable ArrayList under "selectedImages" with RESULT_OK. Back cancels.
 */
public class ImagePickerActivity extends Activity {

    private final List<b_2> images = new ArrayList<b_2>();
    private ListView listView;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean folderMode = intent.getBooleanExtra(a_2.EXTRA_FOLDER_MODE, false);
        boolean multiple = intent.getBooleanExtra(a_2.EXTRA_MULTIPLE, false);
        limit = multiple ? Math.max(1, intent.getIntExtra(a_2.EXTRA_LIMIT, Integer.MAX_VALUE)) : 1;
        String title = intent.getStringExtra(folderMode ? a_2.EXTRA_FOLDER_TITLE : a_2.EXTRA_IMAGE_TITLE);
        if (title != null) {
            setTitle(title);
        }

        List<String> labels = loadImages(folderMode);

        listView = new ListView(this);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        // Each row shows only the image's name as text, unlike the library's picker, which shows
        // the images themselves.
        listView.setAdapter(new ArrayAdapter<String>(this, multiple
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > limit) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(ImagePickerActivity.this, "You can pick up to " + limit + " images",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Fills {@link #images} and returns the list labels (name, or "folder/name" in folder mode). */
    private List<String> loadImages(boolean folderMode) {
        List<String> labels = new ArrayList<String>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        Cursor cursor;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        } catch (SecurityException e) {
            Toast.makeText(this, "No permission to read images", Toast.LENGTH_SHORT).show();
            return labels;
        }
        if (cursor == null) {
            return labels;
        }
        try {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = dataIndex < 0 ? null : cursor.getString(dataIndex);
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                String name = nameIndex < 0 ? null : cursor.getString(nameIndex);
                if (name == null) {
                    name = file.getName();
                }
                images.add(new b_2(idIndex < 0 ? 0 : cursor.getLong(idIndex), name, path));
                File folder = file.getParentFile();
                // Folder mode here only prefixes each label with its parent folder's name in one
                // flat list, unlike the library's picker, which first shows the folders and then
                // the images of the folder that is opened.
                labels.add(folderMode && folder != null ? folder.getName() + "/" + name : name);
            }
        } finally {
            cursor.close();
        }
        return labels;
    }

    private void finishWithSelection() {
        ArrayList<b_2> selected = new ArrayList<b_2>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(images.get(i));
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(a_2.EXTRA_SELECTED_IMAGES, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
