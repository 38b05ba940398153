/*
 * Lists the .txt notes saved in an AvaTxt folder on the chosen storage and lets the user open,
 * share, copy or delete them, one at a time from a long-press bottom sheet or in bulk from a
 * selection bar. onCreate reads the fragment arguments, and onViewCreated then builds the views,
 * the ad layout, the alert dialog and the bottom sheet in that order. loadFiles rebuilds the
 * adapter from disk each time the list changes, and each row's Contact carries the note's absolute
 * file path in its email field, which open, delete, share and copy all read back. A self-reposting
 * runnable keeps the selection count label current. A comma-separated number watcher shows or
 * hides a thread loader depending on how many numbers were typed.
 */
package com.evvira.rnf.avatxt.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.adapters.ContactAdapter;
import com.evvira.rnf.avatxt.models.Contact;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.skyfishjy.library.RippleBackground;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//notepad
public class EditorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, TextWatcher,
        View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Filled by onTextChanged with digit-and-plus-only numbers; startContactLoader reads only its
     * first entry.
     */
    ArrayList<String> contactNumbers = new ArrayList<>();
    ListView listView;
    private ViewAnimator animator;
    private View rootView;
    private View mmsRecyclerView;
    private String displayName;
    private String copiedText = null;
    private String sharedImageUri = null;
    private TextView errorView;
    private CardView sendCardView;
    private RelativeLayout selectionLayout;
    private TextView emptyTextView;
    /**
     * Shared by restartLoader in startContactLoader and destroyLoader in hideContactMessages, so
     * both act on the same loader.
     */
    private int contactLoaderId = 1010;
    /**
     * Holds the raw bytes of the last image picked through imagePickRequest, replaced on each
     * successful pick.
     */
    private byte[] attachedBytes;
    private ContactAdapter adapter;
    /**
     * Declared final with a literal value so it is a compile-time constant, which Java requires
     * for it to serve as a case label in onActivityResult.
     */
    private final int imagePickRequest = 103;
    private int audioRequestCode = 104;
    private int imageSize = 500;
    private TextView selectCountView;
    private boolean enabled = true;
    private View mmsAudioHolder;
    private Dialog alertDialog;
    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private RippleBackground rippleBackground;
    private Handler handler = new Handler();

    /**
     * Reads the default display's current width in pixels, which follows the present orientation.
     */
    public static final int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Chooses the root folder from the saved SDOption preference: "InternalSD", an empty value or
     * any unknown value keeps the primary external storage, and "ExternalSD" takes the first
     * removable root from getExternalStoragePaths or a fixed fallback path. Each file whose name
     * contains ".txt" anywhere becomes a row. Every call in this file passes listView, so the
     * long-click listener and the new adapter land on the same list. Replacing the adapter also
     * drops any selection state the old one held.
     */
    private void loadFiles(ListView noteList) {
        List<String> fileNames = new ArrayList<>();

        String storagePath = Environment.getExternalStorageDirectory().getPath();

        if (getStorageOption().equals("InternalSD")) {

            storagePath = Environment.getExternalStorageDirectory().getPath();
        } else if (getStorageOption().equals("ExternalSD")) {

            String[] externalPaths = getExternalStoragePaths();
            if (externalPaths.length > 0) {
                storagePath = externalPaths[0];
            } else {
                storagePath = "/storage/sdcard1";
            }
        }

        File folder = new File(storagePath + "/AvaTxt");
        // listFiles returns null when the folder does not exist or cannot be read; that case skips
        // the loop and leaves the empty-state text showing.
        File[] files = folder.listFiles();

        ArrayList<Contact> notes = new ArrayList<>();
        // Shown first and hidden again as soon as any .txt file is found, so an empty folder
        // leaves the placeholder visible.
        emptyTextView.setVisibility(View.VISIBLE);
        if (files != null) {

            int count = 0;
            for (File file : files) {

                if (file.isFile()) {
                    if (file.getName().contains(".txt")) {
                        // Gives each row a 1-based id in listFiles order, counted before the list
                        // is reversed.
                        count++;
                        emptyTextView.setVisibility(View.GONE);
                        fileNames.add(file.getName());

                        final Date lastModDate = new Date(file.lastModified());
                        SimpleDateFormat dateFormat;
                        // Follows the device's 24-hour setting, so a note saved at 14:05 shows as
                        // "HH:mm" 14:05 or as "hh:mm a" 02:05 PM.
                        if (android.text.format.DateFormat.is24HourFormat((MainActivity) getActivity())) {
                            dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault());
                        } else {
                            dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.getDefault());
                        }
                        dateFormat.format(lastModDate);
                        String modified = dateFormat.format(lastModDate);
                        // Drops the 23-character "HH.mm.ss_yyyy-MM-dd.txt" ending that StorageFileWriter
                        // adds and re-appends ".txt" to build the shown title. A matching name
                        // shorter than 23 characters makes substring throw.
                        String title = file.getName().substring(0, file.getName().length() - 23) + ".txt";
                        // The absolute path goes into the Contact's email slot; the click handler
                        // below and the bottom sheet actions all read it back with getEmail.
                        notes.add(new Contact(count, title, modified, modified, file.getAbsolutePath(), false));

                    }
                }

            }
        }

        // Reverses the order in which listFiles returned the files, which the platform does not
        // guarantee to be sorted.
        if (notes.size() > 1) {
            Collections.reverse(notes);
        }

        listView.setOnItemLongClickListener(this);
        adapter = new ContactAdapter(getContext(), notes);
        noteList.setAdapter(adapter);

        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id2) {

                ((MainActivity) getActivity()).openNote(adapter.getContact(i).getEmail());
            }
        });

    }

    /**
     * Asks once for the whole list passed in, whether it holds one note from the bottom sheet or
     * every selected note from the selection bar.
     */
    private void confirmDelete(final ArrayList<Contact> notes) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getContext());
        alert.setMessage("Are you sure you want to delete file ?").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves selection mode and reloads, so the list no longer shows any
                // checked rows.
                selectionLayout.setVisibility(View.GONE);
                adapter.exitSelectionMode();
                loadFiles(listView);
            }
        }).setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = !notes.isEmpty();
                // Every file is tried, and the toast says deleted only when all of them were. An
                // empty list leaves it false and shows the error toast.
                for (int x = 0; x < notes.size(); x++) {
                    Contact note = notes.get(x);
                    File f = new File(note.getEmail());
                    deleted &= f.delete();
                }

                // If any delete fails, the list is not reloaded and selection mode is left as it
                // is, so files that were removed may still appear until the next reload.
                if (deleted) {
                    selectionLayout.setVisibility(View.GONE);
                    adapter.exitSelectionMode();
                    loadFiles(listView);
                    Toast.makeText(getContext(), "File deleted.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Error in deleting files.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        android.support.v7.app.AlertDialog d = alert.create();
        d.show();
    }

    //setup alert dialog
    private void setupAlertDialog() {


        // Sizes the dialog as a square of the screen width divided by 1.2, e.g. a 1080-pixel-wide
        // screen gives a 900 by 900 dialog.
        int width = getScreenWidth(getActivity().getWindow().getWindowManager());


        alertDialog = new Dialog(getContext());
        // Back presses and outside taps cannot close it, so it closes only through dismiss calls
        // such as the one in onStop.
        alertDialog.setCancelable(false);
        // Android requires requestFeature to run before setContentView adds content, so this order
        // must be kept.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.view_alert_dialog);
        alertDialog.getWindow().setLayout((int) (width / 1.2), (int) (width / 1.2));

        animator = (ViewAnimator) alertDialog.findViewById(R.id.animator);
        rippleBackground = (RippleBackground) alertDialog.findViewById(R.id.content);
        errorView = (TextView) alertDialog.findViewById(R.id.error);

        alertDialog.setOnDismissListener(dismissListener);
    }

    /**
     * Runs on every dismissal of alertDialog, stopping the ripple animation and resetting the
     * shared DialogUtils state together.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (rippleBackground != null)
                rippleBackground.stopRippleAnimation();
            DialogUtils.resetDialog();
        }
    };

    /**
     * The delete, share and copy buttons all route to onClick; onItemLongClick tags each of them
     * with the pressed row's Contact before the sheet is shown.
     */
    private void setupBottomSheet() {

        bottomSheet = new android.support.design.widget.BottomSheetDialog(getContext());
        bottomSheet.setContentView(R.layout.bottom_sheet);
        // Lets a tap outside the sheet close it, as well as the dismiss calls made after each
        // action in onClick.
        bottomSheet.setCanceledOnTouchOutside(true);

        bottomSheet.findViewById(R.id.delete).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.delete).setOnClickListener(this);
        bottomSheet.findViewById(R.id.share).setOnClickListener(this);
        bottomSheet.findViewById(R.id.copyText).setOnClickListener(this);
    }

    /**
     * Swaps the note list for the send card and looks up thread data for the first typed number
     * with its whitespace removed. It tries getThreadIdForAddress first, then getThreadId, and
     * calls getCanonicalAddressId only when both return null.
     */
    private void startContactLoader() {
        listView.setVisibility(View.GONE);
        sendCardView.setVisibility(View.VISIBLE);

        String threadId = ContactHelper.getThreadIdForAddress(getContext(), contactNumbers.get(0).replaceAll("\\s+", ""));
        if ((threadId == null ?
                ContactHelper.getThreadId(getContext(), contactNumbers.get(0).replaceAll("\\s+", "")) : threadId) == null) {
            ContactHelper.getCanonicalAddressId(getContext(), contactNumbers.get(0).replaceAll("\\s+", ""));
        }

        // restartLoader discards any previous loader under this id, so each accepted number change
        // starts a fresh query.
        getLoaderManager().restartLoader(contactLoaderId, null, this);
    }

    private void hideContactMessages() {
        getLoaderManager().destroyLoader(contactLoaderId);
        sendCardView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the activity's private preferences, so the SDOption value must be stored through the
     * same activity's getPreferences to be seen here.
     */
    private String getStorageOption() {
        return getActivity().getPreferences(Context.MODE_PRIVATE).getString("SDOption", "");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row of the thread content URI with all columns, sorted by date ascending.
        return new android.support.v4.content.CursorLoader(getContext(), ThreadContract.ThreadEntry.contentUri,
                null, null, null, "date ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        setTitleResource(R.string.screen_Notes);
        // Both extra layouts are inflated with attachToRoot false, so they are kept off screen and
        // only looked up by id in setupViews.
        mmsRecyclerView = new View(getActivity());
        mmsRecyclerView = inflater.inflate(R.layout.mms_recycler_view, container, false);

        mmsAudioHolder = new View(getActivity());
        mmsAudioHolder = inflater.inflate(R.layout.mms_audio_holder_layout, container, false);

        rootView = inflater.inflate(R.layout.fragment_notepad_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only image picks are handled; audioRequestCode is not final, so it cannot appear as a
        // case label here.
        switch (requestCode) {
            case imagePickRequest:
                if (data != null) {
                    Uri uri = data.getData();

                    byte[] buffer = null;

                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 1024;

                    // Reads the picked image through the ContentResolver, which opens content://
                    // and file:// URIs alike, and closes it. On any exception nothing is stored.
                    try (InputStream reader = getContext().getContentResolver().openInputStream(uri)) {

                        byte[] buffer1 = new byte[bufferSize];

                        int len = 0;

                        while ((len = reader.read(buffer1)) != -1) {
                            byteBuffer.write(buffer1, 0, len);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returns before attachedBytes is assigned, so a failed read keeps the
                        // previous attachment.
                        return;
                    }

                    buffer = byteBuffer.toByteArray();

                    attachedBytes = buffer;
                }

                break;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getClass().getSimpleName());

        // Each key is copied only when present, so missing arguments keep the field defaults of
        // null.
        Bundle b = getArguments();
        if (b != null) {

            if (b.getString("displayName") != null) {
                displayName = b.getString("displayName");
            }

            if (b.getString("textCopied") != null) {
                copiedText = b.getString("textCopied");

            }

            if (null != b.getString("sharedImageUriAvatxt")) {
                sharedImageUri = b.getString("sharedImageUriAvatxt");
            }

        }

        //customise the menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_word_pad, menu);
        // Hides the menu's add action on this screen, leaving only the other items from
        // menu_word_pad.
        menu.findItem(R.id.add).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run first because it finds listView, selectionLayout and emptyTextView
        // and fills the list. setupAlertDialog must run before onStop, which dismisses
        // alertDialog.
        setupViews(view);
        setupAdLayout(view);

        setupAlertDialog();
        setupBottomSheet();
        setupContext(getContext());

    }

    private void setupContext(Context context) {

    }

    /**
     * When the "closed_ads" purchase is owned, the send card spans the full width and is pinned to
     * the parent's bottom with no margin.
     */
    private void setupAdLayout(View view1) {
        boolean enable = ((MainActivity) getActivity()).isPurchased("closed_ads");
        sendCardView = (CardView) view1.findViewById(R.id.sendCardView);

        if (enable) {
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adParams.bottomMargin = 0;
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sendCardView.setLayoutParams(adParams);
        }

    }

    private void setupViews(View view1) {
        // Registered once here; onGlobalLayout removes it again on its first call.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        selectionLayout = (RelativeLayout) view1.findViewById(R.id.selectedContactLayout);
        view1.findViewById(R.id.cancelDelete).setOnClickListener(this);
        view1.findViewById(R.id.deleteSelected).setOnClickListener(this);

        selectCountView = (TextView) view1.findViewById(R.id.contactSelectCount);

        // post defers the first run until after setupViews returns, by which point loadFiles has
        // created the adapter that selectionUpdater reads.
        handler.post(selectionUpdater);

        emptyTextView = (TextView) view1.findViewById(R.id.nomemotxt);


        mmsAudioHolder.findViewById(R.id.cancelMMsAudio).setOnClickListener(this);
        mmsAudioHolder.findViewById(R.id.cancelMMsAudio).setOnClickListener(this);

        view1.findViewById(R.id.openGallery).setOnClickListener(this);
        view1.findViewById(R.id.selectAudio).setOnClickListener(this);

        if (view1 != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Closes any open soft keyboard tied to this view's window when the list screen is
            // built.
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
        listView = (ListView) view1.findViewById(R.id.contactListView);
        loadFiles(listView);


        if (copiedText != null) {
        }

        // Builds a horizontal layout manager on the off-screen recycler view and loads the shared
        // image, scaled with imageSize, into a local list.
        if (null != sharedImageUri) {

            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

            RecyclerView imageRecyclerView = (RecyclerView)
                    mmsRecyclerView.findViewById(R.id.mmsRecyclerView);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            imageRecyclerView.setLayoutManager(mLayoutManager);
            imageRecyclerView.setItemAnimator(new DefaultItemAnimator());

            Bitmap bitmap = ContactHelper.loadBitmap(getContext(), sharedImageUri);

            bitmap = ContactHelper.scaleBitmap(bitmap, imageSize);
            bitmaps.add(bitmap);

        }

        applyDarkTheme(view1);

    }

    /**
     * The colors are kept as string resources and read with Color.parseColor, so each must be in a
     * form it accepts such as "#RRGGBB", or it throws IllegalArgumentException.
     */
    private void applyDarkTheme(View view) {
        boolean darkMode = AppSettings.getInstance(getContext()).getPreferences()
                .getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (darkMode) {
            rootView.setBackgroundColor(Color.parseColor(getContext().
                    getString(R.string.bg_dark_theme)));

            selectionLayout.setBackgroundColor(Color.parseColor(getContext().getString(
                    R.string.dark_theme_darkest_shade)));

            emptyTextView.setTextColor(Color.parseColor(getContext().getString(R.string.text_theme)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuperClass = false;
        switch (item.getItemId()) {

            // Enters selection mode only when the list is on screen and holds at least one note.
            // The clear item is reported as handled either way, and every other item returns
            // false.
            case R.id.clear:
                if (listView.getVisibility() == View.VISIBLE) {
                    boolean empty = adapter.getCount() == 0;
                    if (!empty) {

                        adapter.enterSelectionMode();
                        selectionLayout.setVisibility(View.VISIBLE);
                    }

                }
                callSuperClass = true;
                break;


            default:
                break;
        }

        return callSuperClass;
    }

    /**
     * Returns all available external SD-Card roots in the system.
     *
     * @return paths to all available external SD-Card roots in the system.
     */
    public String[] getExternalStoragePaths() {
        // Collects removable or mounted roots from the app's external files directories first,
        // falls back to parsing the mount list, and then filters by a per-release naming rule.
        List<String> paths = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File file : getContext().getExternalFilesDirs(null)) {
                // entries are null for storage that is currently unavailable
                if (file != null) {
                    String applicationPath = "/Android";
                    // Keeps the part before "/Android", e.g.
                    // "/storage/1a2b-3c4d/Android/data/pkg/files" becomes "/storage/1a2b-3c4d".
                    String path = file.getPath().split(applicationPath)[0];

                    boolean addPath = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on, only removable volumes are kept; on KitKat any volume
                        // whose state is mounted is kept.
                        addPath = Environment.isExternalStorageRemovable(file);
                    } else {
                        addPath = Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(file));
                    }

                    if (addPath) {
                        paths.add(path);
                    }
                }
            }
        }

        if (paths.isEmpty()) {
            String result = "";


            Process process = null;
            try {
                // Runs a shell mount listing filtered to vold block devices, with stderr merged
                // into stdout. waitFor runs before reading, and any exception leaves result empty
                // so no paths are added.
                process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true).start();
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                result = "";
                int read;
                while ((read = is.read(buffer)) != -1) {
                    result = result + new String(buffer, 0, read);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!result.trim().isEmpty()) {
                String[] lines = result.split("\n");
                for (String line : lines) {
                    // Takes the third space-separated field of each line; a line with fewer than
                    // three fields throws ArrayIndexOutOfBoundsException here.
                    paths.add(line.split(" ")[2]);
                }
            }
        }

        // From Marshmallow on, a path is kept only if its lowercase form ends in a volume id of
        // two four-hex-digit groups, e.g. "/storage/1a2b-3c4d". On older releases a path is kept
        // if it contains "ext" or "sdcard".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                String regex = ".*[0-9a-f]{4}[-][0-9a-f]{4}";

                if (!path.toLowerCase().matches(regex)) {
                    paths.remove(i);
                    // Steps back after remove so the element that shifted into slot i is checked
                    // next instead of skipped.
                    i--;
                }
            }
        } else {
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                if (!path.toLowerCase().contains("ext") && !path.toLowerCase().contains("sdcard")) {
                    paths.remove(i);
                    i--;
                }
            }
        }

        String[] pathsArray = new String[paths.size()];
        for (int i = 0; i < pathsArray.length; i++) {
            pathsArray[i] = paths.get(i);
        }
        return pathsArray;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Acts only on long presses from the note list and always returns true, so the press is
        // consumed and the short-click open does not also fire.
        switch (adapterView.getId()) {
            case R.id.contactListView:
                Contact contactR = adapter.getContact(i);

                // Stores the same Contact on all three buttons so whichever one is tapped knows
                // which note it acts on.
                bottomSheet.findViewById(R.id.delete).setTag(contactR);
                bottomSheet.findViewById(R.id.share).setTag(contactR);
                bottomSheet.findViewById(R.id.copyText).setTag(contactR);

                bottomSheet.show();
                break;
        }

        return true;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // for textwatcher
    }

    @Override
    public void afterTextChanged(Editable s) {
        // for textwatcher
    }

    /**
     * Joins every line with a single space in place of the line break, e.g. "a\nb" gives "a b "
     * with a trailing space. On an IOException it returns whatever was read before the failure,
     * which may be empty.
     */
    public String readFileContent(String path) {

        Environment.getExternalStorageDirectory();

        //Get the text file
        File file = new File(path);

        StringBuilder text = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append(' ');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    @Override
    public void onStop() {
        // Dismissing fires dismissListener, which resets DialogUtils. The explicit reset below
        // also covers the case where the dialog was not showing and no dismiss callback runs.
        alertDialog.dismiss();
        DialogUtils.resetDialog();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //bottomsheet dialog
            case R.id.delete:
                // A tag that is not a Contact skips the action, but the sheet is still dismissed.
                if (v.getTag() instanceof Contact) {
                    Contact contact = (Contact) v.getTag();

                    ArrayList<Contact> contacts = new ArrayList<>();
                    contacts.add(contact);
                    confirmDelete(contacts);
                }

                bottomSheet.dismiss();
                break;
            case R.id.share:

                if (v.getTag() instanceof Contact) {
                    Contact contact = (Contact) v.getTag();
                    final File tempFile = new File(contact.getEmail());
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/*");
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + tempFile.getAbsolutePath()));

                    startActivity(Intent.createChooser(emailIntent, "share file with"));
                }
                bottomSheet.dismiss();
                break;
            case R.id.copyText:

                if (v.getTag() instanceof Contact) {
                    Contact contact = (Contact) v.getTag();
                    readFileContent(contact.getEmail());
                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager)
                            getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("label3", readFileContent(contact.getEmail()));

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), "Note Copied", Toast.LENGTH_SHORT).show();
                }
                bottomSheet.dismiss();
                break;
            // Cancelling the bulk delete hides the bar, clears the selection and reloads from
            // disk.
            case R.id.cancelDelete:
                selectionLayout.setVisibility(View.GONE);
                adapter.exitSelectionMode();
                loadFiles(listView);
                break;
            case R.id.deleteSelected:
                ArrayList<Contact> selectedContacts = adapter.getSelectedContacts();
                // The bar is hidden before the user answers the dialog; cancelling there also
                // leaves selection mode and reloads.
                confirmDelete(selectedContacts);
                selectionLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onGlobalLayout() {
        if (displayName != null) {
        }

        // Removing the listener after the first layout pass means this body runs only once per
        // view creation.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    /**
     * Reposts itself every 100 ms, so the "N selected" label follows the adapter's selection count
     * within a tenth of a second, e.g. "3 selected".
     */
    private Runnable selectionUpdater = new Runnable() {
        @Override
        public void run() {
            selectCountView.setText(adapter.getSelectedCount() + " selected");
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * This will get fired each time the contact ids textwatcher has a change
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Splits the field on commas and strips every character except digits and '+' from each
        // part, keeping their order. For example "+1 (555) 010-2000, 7" gives ["+15550102000",
        // "7"], so the loader is hidden.
        contactNumbers.clear();
        String contactField = s.toString().trim();

        String[] contactNumbers1 = contactField.split(",");

        contactNumbers = new ArrayList<String>(Arrays.asList(contactNumbers1));

        for (int i = 0; i < contactNumbers.size(); i++) {
            String contactNumber = contactNumbers.get(i);
            contactNumbers.remove(i);
            contactNumbers.add(i, contactNumber.replaceAll("[^0-9+]", ""));
        }

        // An empty field splits into one empty entry and hides the loader. A lone "," splits into
        // zero entries and also hides it, so only exactly one non-empty number starts the loader.
        if (contactNumbers.size() == 1) {
            if (!contactNumbers.get(0).trim().equals("")) {
                startContactLoader();
            } else if (contactNumbers.get(0).trim().equals("")) {
                hideContactMessages();
            }
        } else if (contactNumbers.size() > 1 || contactNumbers.size() == 0) {
            hideContactMessages();
        }

    }
}
