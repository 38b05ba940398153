/*
 * Saves a text string to a timestamped .txt file in an AvaTxt folder, choosing between primary and
 * removable storage. The constructor casts the context to MainActivity, whose private preferences
 * keep the "SDOption" choice. selectStorageRoot sets basePath from that choice, defaulting to
 * removable storage when two volumes exist, then calls writeTextFile. writeTextFile names the file
 * with buildFileName, checks write permission and writes. If the folder can't be made or the write
 * fails while ExternalSD is chosen, it stores InternalSD, resets basePath to primary storage and
 * retries once.
 */
package com.evvira.rnf.avatxt.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.EnvironmentCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.evvira.rnf.avatxt.activities.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class StorageFileWriter {

    public Context context;
    /**
     * basePath starts at primary storage and is overwritten by selectStorageRoot or the fallback
     * paths before each write.
     */
    public String content, basePath = Environment.getExternalStorageDirectory().getPath();
    public MainActivity activity;

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");
    private String storagePermissions[] = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public StorageFileWriter(String val, Context ctx) {
        content = val;
        context = ctx;
        // Throws ClassCastException for any context that is not MainActivity; preferences and
        // permission requests go through this reference.
        activity = (MainActivity) context;
    }

    private void saveStoragePreference(String val) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("SDOption", val);
        // commit writes synchronously, so a following loadStoragePreference already sees the new
        // value.
        editor.commit();
    }

    private String loadStoragePreference() {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String val = sharedPref.getString("SDOption", null);
        // An empty string means no choice has been stored yet, which selectStorageRoot treats as
        // first use.
        return val == null ? "" : val;
    }

    /**
     * Removes every "<br />" and every slash, then keeps at most the first 15 characters and
     * appends the timestamp with no separator. For example, "Hello/world<br />again" becomes
     * "Helloworldagain", which is exactly 15 characters. A null baseName throws
     * NullPointerException.
     */
    public String buildFileName(String baseName, String timeStamp) {
        String fileName = "";
        baseName = SLASH_PATTERN.matcher(baseName.replace("<br />", "")).replaceAll("");
        baseName = baseName.length() > 15 ? baseName.substring(0, 15) : baseName.substring(0, baseName.length());
        fileName = baseName + timeStamp;
        return fileName;
    }

    public void selectStorageRoot() {
        // With any volume count other than two, primary storage is used whatever the stored
        // preference says.
        if (!hasTwoStorageVolumes()) {
            basePath = Environment.getExternalStorageDirectory().getPath();
            writeTextFile();
        } else {
            if (loadStoragePreference().equals("InternalSD")) {
                basePath = Environment.getExternalStorageDirectory().getPath();
                writeTextFile();
            } else if (loadStoragePreference().equals("ExternalSD")) {
                // Only the first removable root found is used, and the fixed path below is the
                // fallback when none is found.
                final String[] dirs = findExternalStorageDirs();
                if (dirs.length > 0) {
                    basePath = dirs[0];
                } else {
                    basePath = "/storage/sdcard1";
                }
                writeTextFile();
            } else {
                // First run on a two-volume device records ExternalSD, so later calls go straight
                // to the branch above.
                saveStoragePreference("ExternalSD");
                final String[] dirs = findExternalStorageDirs();
                if (dirs.length > 0) {
                    basePath = dirs[0];
                } else {
                    basePath = "/storage/sdcard1";
                }
                writeTextFile();
            }
        }
    }

    public void deleteFile(String fileName) {
        // fileName must be a full path; delete's boolean result is not checked, so a missing file
        // passes without notice.
        File fdel = new File(fileName);
        fdel.delete();
    }

    public void writeTextFile() {
        new SimpleDateFormat("yyyy_MM_dd");
        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        String currTime = calendar.get(Calendar.HOUR) + "." + minute;
        boolean isHours24Format = DateFormat.is24HourFormat(activity);
        String strDateFormat = (isHours24Format ? "HH.mm.ss" : "hh.mm.ss");
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        // The name suffix is the time with dots between its parts, an underscore, then the date as
        // yyyy-MM-dd.
        currTime = sdf.format(new Date().getTime()) + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String currentFileName = buildFileName(content, currTime) + ".txt";

        File note = null;
        // Without permission, checkWritePermission fires a request and nothing is written; the
        // caller has to call again after the grant.
        if (checkWritePermission()) {
            File folder = new File(basePath + "/AvaTxt");
            if (!folder.exists()) {
                try {
                    // mkdirs also creates any missing parents of basePath; a failure while
                    // ExternalSD is chosen triggers the switch to primary storage.
                    boolean success = folder.mkdirs();
                    if (success) {
                        System.out.println("Folder created");
                    } else {
                        System.out.println("Folder is not created");
                        // Fall back to internal storage when the SD card folder can't be created
                        if (loadStoragePreference().equals("ExternalSD")) {
                            saveStoragePreference("InternalSD");
                            basePath = Environment.getExternalStorageDirectory().getPath();
                            writeTextFile();
                            // Returning here keeps the code below from writing into the folder
                            // that could not be created.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                note = new File(folder, currentFileName);
                // Append mode: if a file with the same name already exists (same truncated text in
                // the same second), the text is added to its end.
                FileWriter writer = new FileWriter(note, true);
                try {
                    writer.append(content + "\n");
                    writer.flush();
                } finally {
                    // Closing in finally releases the file handle even when append or flush
                    // throws.
                    writer.close();
                }
                Toast.makeText(context, currentFileName + " Saved", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                // On removable storage the failure switches the preference to InternalSD and
                // retries; the retry sees InternalSD, so it lands in the else branch instead of
                // looping.
                if (loadStoragePreference().equals("ExternalSD")) {
                    saveStoragePreference("InternalSD");
                    basePath = Environment.getExternalStorageDirectory().getPath();
                    writeTextFile();
                } else {
                    e.printStackTrace();
                    Toast.makeText(context, currentFileName + " not saved", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true. On 23 and later, when
     * the permission is missing, it starts an asynchronous request with code 1 and returns false;
     * the answer reaches the activity's onRequestPermissionsResult.
     */
    public boolean checkWritePermission() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int writePermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Collects removable volume roots in three steps: app-specific directories from the platform,
     * then mount output when that finds nothing, then a filter on path names.
     */
    public String[] findExternalStorageDirs() {
        List<String> dirs = new ArrayList<String>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            for (File file : files) {
                // A volume that is unmounted or being ejected has a null entry.
                if (file == null) {
                    continue;
                }
                String applicationSpecificAbsolutePath = file.getPath();
                // Cuts the app-specific tail, so /storage/1a2b-3c4d/Android/data/pkg/files gives
                // /storage/1a2b-3c4d.
                String rootPath = applicationSpecificAbsolutePath.split("/Android")[0];
                boolean isRemovable = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    isRemovable = Environment.isExternalStorageRemovable(file);
                } else {
                    // Before Lollipop, any volume whose state is mounted counts as removable.
                    isRemovable = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                }
                if (isRemovable) {
                    dirs.add(rootPath);
                }
            }
        }
        if (dirs.isEmpty()) {
            String mountOutput = "";
            try {
                // Runs only when no root was found above, and waits for the shell to exit before
                // reading its output; any exception leaves mountOutput empty, so the block below
                // is skipped.
                Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start();
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                mountOutput = "";
                int read;
                while ((read = is.read(buffer)) != -1) {
                    mountOutput = mountOutput + new String(buffer, 0, read);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!mountOutput.trim().isEmpty()) {
                String[] lines = mountOutput.split("\n");
                int n = lines.length;
                for (int i = 0; i < n; ++i) {
                    String item = lines[i];
                    // The third space-separated field of each output line is taken as the mount
                    // point. A line with fewer fields is skipped.
                    String[] fields = item.split(" ");
                    if (fields.length > 2) {
                        dirs.add(fields[2]);
                    }
                }
            }
        }
        // On API 23 and later, only paths ending in four hex digits, a hyphen and four more hex
        // digits, such as /storage/1a2b-3c4d, are kept. Earlier releases keep paths containing
        // "ext" or "sdcard". The i-- after remove offsets the shift of later elements, so none is
        // skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (int i = 0; i < dirs.size(); ++i) {
                String dir = dirs.get(i);
                if (!dir.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    dirs.remove(i--);
                }
            }
        } else {
            for (int i = 0; i < dirs.size(); ++i) {
                String dir = dirs.get(i);
                if (!dir.toLowerCase().contains("ext") && !dir.toLowerCase().contains("sdcard")) {
                    dirs.remove(i--);
                }
            }
        }
        String[] dirsArr = new String[dirs.size()];
        for (int i = 0; i < dirs.size(); i++) dirsArr[i] = dirs.get(i);
        return dirsArr;
    }

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    public boolean hasTwoStorageVolumes() {
        // Needs API 19 for getExternalFilesDirs; true only for exactly two entries, which counts
        // null entries for unmounted volumes too.
        return context.getExternalFilesDirs(null).length == 2;
    }
}
