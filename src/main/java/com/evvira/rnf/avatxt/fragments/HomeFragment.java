/*
 * Shows the device's SMS/MMS conversations in a list, loaded through a CursorLoader into a
 * MessageListAdapter, with a contact-name autocomplete search box above it. A tap resolves a
 * conversation's recipient numbers and names and hands them to the host activity; a long press
 * opens a bottom sheet whose delete, share and copy buttons carry that row's cursor as their tag.
 * Deleting, for one thread or for a multi-selection, first rebuilds the app's own thread table
 * from the telephony SMS and MMS providers through the shared messages list. It then reads that
 * table back to delete each SMS and each MMS with its parts. The host activity must implement all
 * three listener interfaces, which onAttach checks. A selection-count Runnable re-posts itself on
 * the handler for as long as the view exists.
 */
package com.evvira.rnf.avatxt.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.adapters.MessageListAdapter;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.database.ThreadDatabase;
import com.evvira.rnf.avatxt.database.ThreadSchema;
import com.evvira.rnf.avatxt.models.ConversationSummary;
import com.evvira.rnf.avatxt.models.MessageItem;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for several sources. The loader callbacks feed the conversation
 * list. The TextWatcher toggles icons as the search text changes. onClick serves the bottom sheet,
 * the selection bar and the new-message icon. The long-click callback opens the bottom sheet.
 */
public class HomeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    // this is called when a number is selected
    public interface OnNumberSelectedListener {
        /**
         * Receives the search box's text. This happens when an autocomplete entry is picked, and
         * when the new-message icon is tapped with text that, once all whitespace is removed,
         * matches Patterns.PHONE.
         */
        void onNumberSelected(String number);
    }

    // this is called when a message thread is selected
    public interface OnConversationSelectedListener {
        /**
         * names and nums are parallel: index j of names is the contact name looked up for index j
         * of nums, as built in onItemClick.
         */
        void onConversationSelected(String threadId, ArrayList<String> names, ArrayList<String> nums);
    }

    // this is called when a message thread is deleted
    public interface OnMessageDeletedListener {
        /**
         * deleteThread calls this with true after a single thread's messages are removed;
         * deleteConversations does not call it.
         */
        void onMessageDeleted(boolean deleted);
    }

    /**
     * The dropdown offers contact display names. Every text change goes through onTextChanged,
     * which shows or hides the new-message icon.
     */
    private AutoCompleteTextView searchBox;

    /**
     * Replaced on every load: null when the conversation cursor has no rows, otherwise a new
     * adapter over the loader's cursor.
     */
    private MessageListAdapter listAdapter;

    /**
     * Assigned in onViewCreated before applyTheme runs, because applyTheme colours it.
     */
    FrameLayout homeFrame;

    /**
     * All three listeners are the host activity itself, cast in onAttach.
     */
    OnNumberSelectedListener numberListener;
    OnConversationSelectedListener conversationListener;
    OnMessageDeletedListener deleteListener;

    /**
     * Used as messageList's empty view, so it is visible whenever the list has no adapter or an
     * empty one.
     */
    private ViewAnimator emptyAnimator;
    private View tutorialView;
    /**
     * onDestroyView interrupts it and clears the reference if it is still alive.
     */
    private Thread searchThread;
    /**
     * Built once per view in setupBottomSheet. onItemLongClick sets the pressed row's cursor as
     * the tag on its delete, share and copyText buttons, and onClick reads that tag back.
     */
    private BottomSheetDialog bottomSheet;

    /**
     * Shown when selection mode starts from the options menu, and hidden again on cancel or
     * delete.
     */
    private RelativeLayout selectionBar;
    private TextView selectCountView;

    private ListView messageList, searchList;

    /**
     * Loader IDs and activity request codes belong to separate namespaces, so sharing the value
     * 101 with onActivityResult causes no clash.
     */
    private final int loaderId = 101;

    int offset = 0;

    int pageSize = 50;

    /**
     * Copied from the "searchText" argument in onCreate and applied in onViewCreated, once
     * searchBox exists.
     */
    String searchText = null;

    /**
     * Filled by scanSms and scanMms and written to the thread table by storeThreadMessages.
     * onClick replaces it with an empty list just before a delete starts, so it must be non-null
     * before either scan appends to it.
     */
    ArrayList<MessageItem> messages;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. Only
     * selectionUpdater is posted to it, so handleMessage has nothing to do.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Started by handler.post in onViewCreated once selectCountView is assigned, and removed in
     * onDestroyView.
     */
    private Runnable selectionUpdater = new Runnable() {
        @Override
        public void run() {
            if(listAdapter != null) selectCountView.setText(listAdapter.getSelectedCount() + " selected");
            // Reposts itself every 100 ms until the view is destroyed, so the count label follows
            // the adapter's selection without the adapter notifying this fragment. The null check
            // covers the time before the first load finishes and a list with no conversations.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * get list of contact names
     */
    private List<String> getAllContactNames() {
        // Returns the DISPLAY_NAME of every contact row in provider order, keeping duplicates and
        // any null names. A NullPointerException, such as from a detached fragment with no
        // activity, is logged, and the names gathered so far are returned, possibly none.
        List<String> names = new ArrayList<>();
        try {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor people = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            // Checking for null inside the loop condition makes a null cursor give an empty list
            // instead of an exception.
            while (people != null && people.moveToNext()) {
                String namesOfContacts = people.getString(people
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                names.add(namesOfContacts);
            }
            if (people != null) {
                people.close();
            }

        } catch (NullPointerException ex) {
            Log.e("getAllContactNames()", ex.getMessage());
        }
        return names;
    }

    /**
     * delete multiple conversations at once
     */
    private void deleteConversations(final ArrayList<String> selectedNumbers) {

        // Nothing is deleted until the positive button is pressed; Cancel just closes the dialog.
        // All the deletes then run in that click callback on the UI thread, between showing and
        // dismissing the spinner.
        android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder(getContext());
        alertDlg.setMessage("Are you sure?");
        alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alertDlg.setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Deleting Messages.....");

                progressDialog.show();

                // Each entry of selectedNumbers is used as a thread_id.
                for(int i=0; i<selectedNumbers.size();i++) {

                    String thread_id = selectedNumbers.get(i);

                    // messages is reset only in onClick, so on the second and later passes it
                    // still holds earlier threads' rows, and the batch inserts those again. The
                    // thread_id filter in the query below keeps the deletes to the current thread.
                    storeThreadMessages(messages, thread_id);

                    Uri u = ThreadContract.ThreadEntry.contentUri;
                    Cursor mThreadCursor = getContext().getContentResolver().query(u, null,
                            "thread_id=?", new String[]{thread_id},
                            null);

                    if( mThreadCursor != null ) {
                        while ( mThreadCursor.moveToNext()) {

                            String type = mThreadCursor.getString( mThreadCursor.getColumnIndex( "message_type" ) );

                            // message_type is "SMS" or "MMS" as set by scanSms and scanMms; rows
                            // of any other type are skipped.
                            if( type.equalsIgnoreCase( "SMS" ))
                            {
                                int sms_id = mThreadCursor.getInt( mThreadCursor.getColumnIndex( "sms_id" ) );
                                String selectionArgs = "_id = " + String.valueOf( sms_id );
                                getContext().getContentResolver().delete( Uri.parse( "content://sms" ), selectionArgs, null );
                            }
                            else if( type.equalsIgnoreCase( "MMS" ) )
                            {
                                // delete mms parts (files)
                                int mms_id = mThreadCursor.getInt( mThreadCursor.getColumnIndex( "mms_id" ) );
                                String selectionArgs = "_id = "+String.valueOf( mms_id );
                                // The MMS row is deleted first, and then its text, image and audio
                                // parts, which are matched by the same id as mid.
                                getContext().getContentResolver().delete(Uri.parse("content://mms"), selectionArgs, null);
                                deleteMmsParts(String.valueOf(mms_id));
                            }

                        }
                        mThreadCursor.close();
                    }
                }

                progressDialog.dismiss();
                // The count is the number of selected ids, whether or not any rows were found for
                // them.
                Toast.makeText(getContext(), selectedNumbers.size()+" conversation(s) deleted", Toast.LENGTH_SHORT).show();
            }
        });
        alertDlg.create().show();
    }

    /**
     * Construct a bottom sheet dialog (menu) for interacting with message conversation
     */
    private void setupBottomSheet() {
        // A new dialog is created each time the view is created. Delete is forced visible, and all
        // three buttons route to onClick, which needs the tags set in onItemLongClick.
        bottomSheet = new BottomSheetDialog( getContext() );
        bottomSheet.setContentView( R.layout.bottom_sheet );
        bottomSheet.setCanceledOnTouchOutside( true );
        bottomSheet.findViewById( R.id.delete ).setVisibility( View.VISIBLE );
        bottomSheet.findViewById( R.id.delete ).setOnClickListener( this );
        bottomSheet.findViewById( R.id.share ).setOnClickListener( this );
        bottomSheet.findViewById( R.id.copyText ).setOnClickListener( this );
    }

    /**
     * Configure the search box
     */
    private void configureSearchBox( Context context ) {
        ContactHelper.configureInput(context, searchBox);
    }

    /**
     * Apply the theme colors to the views of this fragment
     */
    private void applyTheme(View view) {

        // Colours change only when the DARK_THEME preference is true; false or absent leaves the
        // layout's own colours. selectionBar, homeFrame and searchBox must already be assigned,
        // which is why onViewCreated calls this last.
        View listContainer = view.findViewById( R.id.search );
        AppSettings settings = AppSettings.getInstance(getContext());
        SharedPreferences preferences = settings.getPreferences();

        // support dark theme on this fragment
        if(preferences.getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
            selectionBar.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            homeFrame.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            listContainer.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            searchBox.setHintTextColor(Color.parseColor(getContext().getResources().getString(R.string.light_gray_hint_text)));
            searchBox.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
        }

    }

    /**
     * get the recipient phone number from an MMS.
     * @param msgId Id of MMS
     * @return string number
     */
    private String getMmsAddress( int msgId ) {
        // Reads the addr rows of one MMS. The last address that parses as a Long after removing
        // hyphens wins. A non-numeric address is kept only if nothing was found before it. For
        // example, "abc" then "+1-555-0100" gives "+1-555-0100", since "+15550100" parses.
        // "555-0100" then "abc" keeps "555-0100". The result is null when there are no rows or
        // every address is null.
        String selection = new String("msg_id=" + msgId);
        String uriStr = MessageFormat.format("content://mms/{0}/addr", String.valueOf(msgId));
        Uri uriAddress = Uri.parse(uriStr);
        Cursor cAddr = getContext().getContentResolver().query(uriAddress, null,
                selection, null, null);
        String address = null;

        if( cAddr.moveToFirst() )
        {
            do
            {
                String number = cAddr.getString( cAddr.getColumnIndex( "address" ));
                if( number != null )
                {
                    try {
                        Long.parseLong( number.replace( "-", "" ) );
                        address = number;
                    }
                    catch( NumberFormatException nfe ) {
                        if( address == null ) {
                            address = number;
                        }
                    }
                }

            } while( cAddr.moveToNext() );
        }

        if( cAddr != null ) {
            cAddr.close();
        }

        return address;

    }

    /**
     * delete a single message thread.
     * @param thread_id Id of the thread to delete
     */
    private void deleteThread(final String thread_id ) {

        // Same confirm-then-delete flow as deleteConversations, for one thread. It also notifies
        // deleteListener once the deletes finish.
        android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder(getContext());
        alertDlg.setMessage("Are you sure?");
        alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alertDlg.setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Deleting Messages.....");

                progressDialog.show();

                // onClick has just replaced messages with an empty list, so the rebuilt table
                // holds only this thread's messages.
                storeThreadMessages(messages, thread_id);

                Uri u = ThreadContract.ThreadEntry.contentUri;
                Cursor mThreadCursor = getContext().getContentResolver().query(u, null,
                        "thread_id=?", new String[]{thread_id},
                        null);

                if( mThreadCursor != null ) {
                    while ( mThreadCursor.moveToNext()) {

                        String type = mThreadCursor.getString( mThreadCursor.getColumnIndex( "message_type" ) );

                        if( type.equalsIgnoreCase( "SMS" ))
                        {
                            int sms_id = mThreadCursor.getInt( mThreadCursor.getColumnIndex( "sms_id" ) );
                            String selectionArgs = "_id = " + String.valueOf( sms_id );
                            getContext().getContentResolver().delete( Uri.parse( "content://sms" ), selectionArgs, null );
                        }
                        else if( type.equalsIgnoreCase( "MMS" ) )
                        {
                            // delete mms parts (files)
                            int mms_id = mThreadCursor.getInt( mThreadCursor.getColumnIndex( "mms_id" ) );
                            String selectionArgs = "_id = "+String.valueOf( mms_id );
                            getContext().getContentResolver().delete(Uri.parse("content://mms"), selectionArgs, null);
                            deleteMmsParts(String.valueOf(mms_id));
                        }

                    }
                    mThreadCursor.close();
                }


                progressDialog.dismiss();
                deleteListener.onMessageDeleted(true);
                Toast.makeText(getContext(), 1+" conversation(s) deleted", Toast.LENGTH_SHORT).show();
            }
        });
        alertDlg.create().show();
    }

    /*
     * delete the text, image and audio parts of an MMS
     */
    private void deleteMmsParts( String mid ) {

        // Lists the parts whose mid equals the given MMS id. Each part whose content type is
        // exactly text/plain, or contains "image" or "audio", is deleted by "pid = <partId>".
        // Parts of other types are left in place, and the match on content type is case-sensitive.
        String partId;
        String type;

        Uri uri = Uri.parse("content://mms/part");
        String selection = "mid" + " = " + mid;
        Cursor cur = getContext().getContentResolver().query(uri, null, selection, null, null);

        while (cur.moveToNext()) {
            partId = cur.getString(cur.getColumnIndex("_id"));
            type = cur.getString(cur.getColumnIndex("ct"));
            String selectionPart = "pid" + " = " + partId;

            if ("text/plain".equals(type)) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), selectionPart, null);
            } else if (type.contains("image")) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), selectionPart, null);
            } else if (type.contains("audio")) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), selectionPart, null);
            }
        }
        cur.close();

    }

    /*
     * Determine if an MMS is in the inbox by its ID
     */
    private boolean mmsExists( String mid ) {

        // Returns false only when the inbox query gives a non-null cursor with no rows; in every
        // other case it returns true. scanMms uses this as the read flag, giving 1 for an MMS
        // found in the inbox.
        String selection = "_id" + " =" + mid;
        Uri uri = Telephony.Mms.Inbox.CONTENT_URI;

        Cursor cur = getContext().getContentResolver().query(uri, null, selection, null, null);

        if (cur != null && cur.getCount() <= 0) {
            cur.close();
            return false;
        } else {
            cur.close();
            return true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than loaderId gets a CursorLoader with no URI. For loaderId it queries the
        // simple conversations view, skipping conversations whose message_count is '0', with the
        // newest first.
        CursorLoader curLoader = new CursorLoader( getContext() );
        switch( id ) {
            case loaderId:
                curLoader = new CursorLoader( getContext(), Uri.parse("content://mms-sms/conversations?simple=true"),
                        null, "message_count NOT IN ('0')", null, "date DESC");
                break;
        }
        return curLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleResource(R.string.screen_home);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 carries speech-recognition results, and the first result becomes the search
        // text. Typing a space and deleting it again leaves the text unchanged but sends it
        // through the key-event path, as if the user had typed it.
        switch( requestCode ) {
            case 101:
                if (resultCode == android.app.Activity.RESULT_OK && null != data) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    searchBox.setText(results.get(0));
                    searchBox.setSelection(searchBox.getText().length());
                    searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0));
                    searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0));
                    searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                    searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
                }
                break;
        }
    }

    @Override
    public void onAttach( android.app.Activity activity ) {
        super.onAttach(activity);

        // Each cast throws a ClassCastException naming the missing interface. The checks run in
        // this order, so the first missing interface is the one reported.
        try {
            numberListener = (OnNumberSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement OnHeadlineSelectedListener" );
        }

        try {
            conversationListener = (OnConversationSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement OnConversationSelectedListener" );
        }

        try {
            deleteListener = (OnMessageDeletedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement OnMessageDeletedListener" );
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments from the bundle
        Bundle args = getArguments();
        // A missing argument, or a null "searchText", leaves searchText as it was.
        if (args != null) {
            if(args.getString("searchText") != null) {
                searchText = args.getString("searchText");
            }
        }

        setTitle(getClass().getSimpleName());
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch( loader.getId() ) {
            case loaderId:
                // The loop body runs at most once, so this only checks that the cursor has a row.
                // With no conversations no adapter is set, and one set by an earlier load (whose
                // cursor the loader has closed) is dropped. The list then shows emptyAnimator,
                // since an AdapterView shows its empty view when it has no adapter.
                listAdapter = null;
                messageList.setAdapter(null);
                while( cursor.moveToNext() ) {
                    // The adapter is given conversationListener, so it can report selected
                    // conversations to the host activity itself.
                    listAdapter = new MessageListAdapter( getContext(), R.layout.view_message_list_item, cursor, new String[]{}, new int[]{}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, conversationListener );
                    messageList.setAdapter(listAdapter);
                    break;
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_word_pad, menu);
        // The shared menu's add item does not apply to this screen, so it is hidden.
        menu.findItem( R.id.add ).setVisible( false );
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tutorialView = view.findViewById(R.id.tutorialView);

        searchBox = (AutoCompleteTextView) view.findViewById(R.id.edtSearch);

        // setSearchText needs searchBox, so it can only run after the lookup above.
        if(searchText != null) {
            setSearchText(searchText);
        }

        selectionBar = (RelativeLayout) view.findViewById(R.id.selectedMsgDeleteLayout);
        view.findViewById(R.id.cancelDelete).setOnClickListener(this);
        view.findViewById(R.id.deleteSelected).setOnClickListener(this);
        selectCountView = (TextView)view.findViewById(R.id.msgSelectCount);
        // The first post starts the self-reposting count updater, and it must come after
        // selectCountView is found.
        handler.post(selectionUpdater);

        // The contact names are read on the UI thread while the view is being created.
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line,getAllContactNames());
        searchBox.setAdapter(adapter);

        messageList = (ListView) view.findViewById(R.id.listView);
        emptyAnimator = (ViewAnimator) view.findViewById(android.R.id.empty);
        searchList = (ListView) view.findViewById(R.id.searchListView);

        // The empty view is attached before any adapter exists, so emptyAnimator shows until a
        // load produces conversations.
        messageList.setEmptyView( emptyAnimator );

        searchBox.addTextChangedListener(this);

        messageList.setOnItemLongClickListener( this );

        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the box's whole text, which after a pick holds the chosen contact name
                // from the dropdown.
                numberListener.onNumberSelected(searchBox.getText().toString());
            }
        });

        ImageView newMsgIcon = (ImageView) view.findViewById(R.id.newMessage);
        newMsgIcon.setOnClickListener(this);

        messageList.setOnScrollListener( this );
        homeFrame = (FrameLayout) view.findViewById(R.id.homeFrame);

        // This delete view belongs to the fragment's layout, not the bottom sheet; onTextChanged
        // hides it on any edit.
        view.findViewById( R.id.delete ).setOnClickListener( this );
        // Started only after messageList is assigned, because onLoadFinished sets its adapter and
        // may be called at once with existing data.
        getLoaderManager().initLoader(loaderId, null, this);

        configureSearchBox(getContext());

        setupBottomSheet();

        applyTheme(view);
    }

    /**
     * Rebuild the thread table from the SMS and MMS messages of a conversation
     */
    public void storeThreadMessages( ArrayList<MessageItem> messages, String conversation_id ) {

        // Drops and recreates the thread table, appends the conversation's SMS and then its MMS
        // rows to the messages list, and batch-inserts that list through the ThreadContentProvider
        // authority.
        ThreadDatabase threadDatabase = new ThreadDatabase( getContext() );
        threadDatabase.getWritableDatabase().execSQL("DROP TABLE IF EXISTS thread");
        threadDatabase.getWritableDatabase().execSQL( ThreadSchema.ThreadTable.createTableSql );
        threadDatabase.close();
        scanSms( conversation_id );
        scanMms( conversation_id );
        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
        if (cpo.size() > 0) {
            cpo.clear();
        }

        // The loop reads the parameter, which callers pass as the messages field, the same list
        // the two scans just appended to. Each MessageItem becomes one insert of 14 columns.
        for (int i = 0; i < messages.size(); i++) {
            cpo.add( ContentProviderOperation.newInsert(ThreadContract.ThreadEntry.contentUri)
                    .withValue("sms_id", messages.get(i).getSmsId())
                    .withValue("address", messages.get(i).getAddress())
                    .withValue("sms_text_body", messages.get(i).getSmsTextBody())
                    .withValue("sms_read", messages.get(i).getSmsRead())
                    .withValue("date", messages.get(i).getDate())
                    .withValue("sms_type", messages.get(i).getSmsType())
                    .withValue("thread_id", messages.get(i).getThreadId())
                    .withValue("message_type", messages.get(i).getMessageType())
                    .withValue("mms_image_uri", messages.get(i).getMmsImageUri())
                    .withValue("mms_audio_uri", messages.get(i).getMmsAudioUri())
                    .withValue("mms_id", messages.get(i).getMmsId())
                    .withValue("mms_text_body", messages.get(i).getMmsTextBody())
                    .withValue("mms_read", messages.get(i).getMmsRead())
                    .withValue("mms_type", messages.get(i).getMmsType()).build());
        }

        try {
            // If the batch fails, the trace is printed and nothing is rethrown. The table is then
            // left without the failed rows, so the delete loop finds nothing for them.
            getContext().getContentResolver().applyBatch( "com.evvira.rnf.avatxt.database.ThreadContentProvider", cpo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only R.id.clear is handled: it starts selection mode and shows the bar with the count
        // and delete buttons; with no conversations there is nothing to select and it does
        // nothing. Other items return false.
        switch (item.getItemId()) {
            case R.id.clear:
                if (listAdapter != null) {
                    listAdapter.startSelection();
                    selectionBar.setVisibility(View.VISIBLE);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * Set the search text to display
     * @param keyword to display
     */
    public void setSearchText(String keyword) {
        // The box takes focus and the cursor moves to the end. The same space-then-delete key
        // events as in onActivityResult push the text through the key-event path.
        searchBox.setText(keyword);
        searchBox.requestFocus();
        searchBox.setSelection(searchBox.getText().length());
        searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0));
        searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0));
        searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
        searchBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
    }

    @Override
    public void onDestroyView() {
        // Interrupts a running search thread, stops the selection count updater (onViewCreated
        // posts it again) and drops loader 101 before the super call.
        if( searchThread != null && searchThread.isAlive() ) {
            searchThread.interrupt();
            searchThread = null;
        }
        handler.removeCallbacks(selectionUpdater);
        getLoaderManager().destroyLoader( loaderId );
        super.onDestroyView();
    }

    public void scanSms( String thread_id ) {

        System.out.println("==============================ScanSMS()==============================");

        // Reads every SMS row of the thread in ascending date order. Each row becomes a
        // MessageItem typed "SMS" and is appended to messages.
        Uri uriSms = Uri.parse("content://sms");
        String[] projection = new String[] {"*"};
        String where = "thread_id =" + thread_id;
        String sortOrder = "date asc";

        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = cr.query(uriSms, null, where, null, sortOrder);

        int i = 0;

        if (cur.moveToFirst()) {
            do {
                String[] columns = cur.getColumnNames();
                String row = "";

                for( i=0; i<columns.length; i++ )
                {
                    row = row + columns[i] +": " + cur.getString(i) + ", ";
                }
                System.out.println("--------------------SMS------------------");

                // Collect data to create message object
                int sms_id = Integer.valueOf( cur.getString( cur.getColumnIndex( "_id" ) ) );
                String number = cur.getString( cur.getColumnIndex( "address" ) );
                String body = cur.getString( cur.getColumnIndex( "body" ) );
                int is_read = Integer.valueOf( cur.getString( cur.getColumnIndex( "read" ) ) );
                long milliSeconds = cur.getLong( cur.getColumnIndex( "date" ) );
                int sms_type = Integer.valueOf( cur.getString( cur.getColumnIndex( "type" ) ) );
                String t_id = cur.getString( cur.getColumnIndex( "thread_id" ) );

                // The SMS values come from the row, and the MMS slots get null or -1.
                MessageItem sms = new MessageItem( sms_id, number, body, is_read, milliSeconds, sms_type, t_id, "SMS", null,
                        null, -1, null, 1, -1 );

                messages.add( sms );

            } while (cur.moveToNext());
        }


        cur.close();
    }

    public void scanMms( String thread_id ) {

        System.out.println("==============================ScanMMS()==============================");

        MessageItem tempMms;
        // Each MMS row of the thread, in ascending date order, becomes one MessageItem typed "MMS"
        // and is appended to messages.
        String selection = "thread_id =" + thread_id;
        String sortOrder = "date asc";

        Uri uriMms = Uri.parse("content://mms");
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(uriMms, null, selection, null, sortOrder);

        if (cursor.moveToFirst()) {
            do {

                String partId = null;
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                String number = getMmsAddress(Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
                // MMS dates are stored in seconds and SMS dates in milliseconds, so this puts both
                // on the same scale: 1,700,000,000 s becomes 1,700,000,000,000 ms.
                long date = cursor.getLong(cursor.getColumnIndex("date"))*1000;
                int read = 0;
                if(mmsExists(cursor.getString(cursor.getColumnIndex("_id")))){
                    read = 1;
                } else {
                    read = 0;
                }
                String t_id = cursor.getString( cursor.getColumnIndex( "thread_id" ) );
                String image_uri = null, audio_uri = null, contentType = null;
                Uri uriPart = Uri.parse("content://mms/part");
                String selectionPart = "mid = "+ id;
                Cursor curPart = null;
                curPart = getContext().getContentResolver().query(uriPart, null, selectionPart, null, null);
                String txt = null;
                while (curPart.moveToNext()) {
                    partId = curPart.getString(curPart.getColumnIndex("_id"));
                    contentType = curPart.getString(curPart.getColumnIndex("ct"));
                    if ("text/plain".equals(contentType)) {
                        txt = curPart.getString(curPart.getColumnIndex("text"));
                    } else if (contentType.contains("image")) {
                        image_uri = "content://mms/part/" + partId;
                    } else if (contentType.contains("audio")) {
                        audio_uri = "content://mms/part/" + partId;
                    }
                }
                curPart.close();

                tempMms = new MessageItem( -1, number, null, 1, date, -1, t_id,
                        "MMS", image_uri, audio_uri, Integer.valueOf( id ), txt, 1, read);

                messages.add(tempMms);

            } while (cursor.moveToNext());
        }

        cursor.close();

    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.delete:
                Cursor cursor = (Cursor)v.getTag();
                // The conversation row's _id is used as the thread id. messages is emptied first,
                // so deleteThread's rebuild holds only this thread. The sheet closes straight away
                // because deleteThread only shows the confirm dialog.
                String thread_id = cursor.getString(cursor.getColumnIndex("_id"));
                messages = new ArrayList<>();
                deleteThread( thread_id );
                bottomSheet.dismiss();
                break;
            case R.id.share:
                String snippet = null;
                cursor = (Cursor)v.getTag();
                ConversationSummary c = new ConversationSummary( getContext(), cursor );
                String type = c.messageType;
                // Both branches take the same snippet; a message type other than SMS or MMS leaves
                // it null.
                if( type.equalsIgnoreCase( "SMS" ) ) {
                    snippet = c.snippet;
                } else if( type.equalsIgnoreCase( "MMS" ) ) {
                    snippet = c.snippet;
                }
                // Sends the snippet as plain text through the system chooser.
                startActivity( ShareCompat.IntentBuilder.from( getActivity() ).setChooserTitle( "Share via:" ).setText( snippet ).setType( "text/plain" ).createChooserIntent() );
                bottomSheet.dismiss();
                break;
            case R.id.copyText:
                snippet = null;
                cursor = (Cursor)v.getTag();
                c = new ConversationSummary( getContext(), cursor );
                type = c.messageType;
                if( type.equalsIgnoreCase( "SMS" ) ) {
                    snippet = c.snippet;
                } else if( type.equalsIgnoreCase( "MMS" ) ) {
                    snippet = c.snippet;
                }
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip's label is only a description; the snippet is the text that gets
                // pasted.
                ClipData clipData = ClipData.newPlainText("label4", snippet );
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText( getContext(), "Message Copied", Toast.LENGTH_SHORT ).show();
                bottomSheet.dismiss();
                break;
            case R.id.cancelDelete:
                selectionBar.setVisibility(View.GONE);
                // Leaves selection mode in the adapter as well as hiding the bar.
                listAdapter.endSelection();
                break;
            case R.id.deleteSelected:
                messages = new ArrayList<>();
                // The bar is hidden at once, before the user answers the confirm dialog, so it
                // stays hidden even after Cancel.
                deleteConversations( listAdapter.getSelectedNumbers() );
                selectionBar.setVisibility(View.GONE);
                break;
            case R.id.newMessage:
                // Removes all whitespace before matching, e.g. " 555 0100 " becomes "5550100".
                // Text that does not match Patterns.PHONE does nothing.
                String searchText = searchBox.getText().toString().trim().replaceAll("\\s+", "");
                if (Patterns.PHONE.matcher(searchText).matches()) {
                    numberListener.onNumberSelected(searchText);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        switch( adapterView.getId() ) {
            case R.id.listView:
                Cursor cursor = (Cursor)listAdapter.getItem(i);
                ConversationSummary c = new ConversationSummary( getContext(), cursor );
                // recipientIds holds space-separated numeric ids, e.g. "3 7", and each is turned
                // into its canonical address.
                String[] string_numbers = c.recipientIds.split("\\s+");
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> numbers = new ArrayList<>();

                android.support.v4.app.FragmentActivity context = getActivity();

                for (int j = 0; j < string_numbers.length; j++) {
                    // Each address has its whitespace removed, and an empty result becomes
                    // "Unknown", so numbers gets one entry per id in the same order.
                    numbers.add(j, !TextUtils.isEmpty(c.getCanonicalAddress(Integer.parseInt(string_numbers[j]), context).replaceAll("\\s+", "")) ? c.getCanonicalAddress(Integer.parseInt(string_numbers[j]), context).replaceAll("\\s+", "") : "Unknown");
                }

                for (String number : numbers) {
                    if (!TextUtils.isEmpty(number)) {
                        names.add(ContactHelper.getContactName(context, number));
                    } else {
                        names.add("Unknown");
                    }
                }
                // Called before the listener, with the same thread id that is passed on to it.
                ContactHelper.loadConversation(getActivity(), c.threadId);
                conversationListener.onConversationSelected(c.threadId, names, numbers);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        switch( adapterView.getId() ) {
            case R.id.listView:
                // getItem positions the adapter's own cursor at row i. That same cursor object
                // becomes the tag of all three sheet buttons, and onClick reads it back.
                Cursor cursor = (Cursor)listAdapter.getItem(i);
                bottomSheet.findViewById( R.id.delete ).setTag( cursor );
                bottomSheet.findViewById( R.id.share ).setTag( cursor );
                bottomSheet.findViewById( R.id.copyText ).setTag( cursor );
                bottomSheet.show();
                break;
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any edit hides the layout's delete view. The new-message icon shows only while the
        // trimmed text is non-empty, so "  " hides it.
        getView().findViewById( R.id.delete ).setVisibility( View.GONE );
        if( charSequence.toString().trim().length() == 0 ) {
            getView().findViewById( R.id.newMessage ).setVisibility(View.GONE);
        } else {
            getView().findViewById( R.id.newMessage ).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
