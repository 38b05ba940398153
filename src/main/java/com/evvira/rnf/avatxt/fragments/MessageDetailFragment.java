/*
 * Shows one message thread and lets the user reply to it. On view creation it marks the thread's
 * SMS and MMS rows as read and loads its rows, oldest first, through a CursorLoader into a
 * ListView. The host activity must implement OnMessageSentListener, which onAttach checks before
 * anything else runs. onCreate reads the thread id and recipients from the arguments, and
 * onViewCreated then wires the views in a fixed order, because the header, theme and sheet steps
 * use fields that initViews sets. The editor container holds one child at a time: the text field,
 * a strip of picked images or an audio holder. Which of attachmentAdapter, mediaBytes and the
 * typed text is filled decides what kind of message sendMessage builds, and clicks on the list and
 * its buttons delete, share, copy or bulk-delete stored messages.
 */
package com.evvira.rnf.avatxt.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.adapters.MessageCursorAdapter;
import com.evvira.rnf.avatxt.adapters.SelectedImageAdapter;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.skyfishjy.library.RippleBackground;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * One object acts as the loader callback for the thread cursor, as the TextWatcher on the editor
 * and as the click listener for every button, so onClick tells its sources apart by view id.
 */
public class MessageDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener {
    /**
     * Within this class only sendMessage writes this flag, and it only sets it to true.
     */
    public static boolean isSending = false;
    /**
     * Assigned in onAttach from the host activity. sendMessage calls it after each message it
     * hands to the transaction.
     */
    OnMessageSentListener listener;
    /**
     * Kept equal to the editor's full text by onTextChanged, including the trailing placeholder
     * space that carries the back icon. buildIconText and insertSuggestion rebuild it and then
     * push it back into the editor.
     */
    public String typedText;
    /**
     * Filled from the "phoneno" argument. Index 0 drives the single-recipient header, the reply
     * check in initViews and the call button, and the whole list becomes the send targets.
     */
    ArrayList<String> phoneNumbers = new ArrayList<>();
    /**
     * Filled from the "Address" argument and shown as the toolbar title. For a single recipient,
     * setupHeader reads index 0, so it expects this list to be filled whenever phoneNumbers is.
     */
    ArrayList<String> addresses = new ArrayList<>();
    /**
     * Holds the inflated layout around the image strip, not the RecyclerView itself.
     * onActivityResult looks up the RecyclerView inside it and moves that view into the editor
     * container.
     */
    private View recyclerView;
    private RelativeLayout selectedMsgLayout;
    private CardView sendCardView;
    private TextView selectCountText;
    private TextView errorText;
    private ViewAnimator animator;
    private RippleBackground rippleBackground;
    private SharedPreferences prefs;
    /**
     * Built in initAlertDialog and dismissed in onStop, so onStop relies on onViewCreated having
     * run first.
     */
    private Dialog alertDialog;
    /**
     * These values are also the case labels in onActivityResult, so each result is handled under
     * the code its request was started with.
     */
    private final int speechRequestCode = 101;
    private final int imageRequestCode = 102;
    private final int audioRequestCode = 103;
    /**
     * Passed to ContactHelper.scaleBitmap for each picked image before the bitmap goes into the
     * attachment strip.
     */
    private int maxImageSize = 500;
    /**
     * Each place that fills it in this class first clears it or only adds to it when empty, so it
     * holds at most one child: editText, the image RecyclerView or audioHolderView.
     */
    private LinearLayout editorContainer;
    private LinearLayout attachmentDialog;
    private EditText editText;
    private ListView messageList;
    private MessageCursorAdapter messageAdapter;
    private SelectedImageAdapter attachmentAdapter;
    /**
     * True while the attachment menu is hidden. Hiding sets it back to true only after the shrink
     * animation ends.
     */
    private boolean attachmentHidden = true;
    /**
     * Stays null unless the arguments carry a non-empty "ThreadId". It is joined directly into the
     * read-marking and loader selections and parsed as a number in sendMessage.
     */
    private String threadId = null;
    private View rootView;
    private View audioHolderView;
    private BottomSheetDialog bottomSheet;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that creates the
     * fragment. Both repeating tasks run there and update views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Raw bytes of the picked audio clip. When it is non-null, a clip is pending:
     * editorRefreshTask leaves the container alone and sendMessage can send it. The send button
     * and the cancel button clear it.
     */
    private byte[] mediaBytes;
    /**
     * This task re-posts itself, so once the bin button starts it, the count label refreshes
     * every 100 ms. It keeps running until its callbacks are removed from uiHandler.
     */
    private Runnable updateSelectedCountTask = new Runnable() {
        @Override
        public void run() {
            // The label shows the adapter's current count, so checking three rows shows "3
            // selected" within one 100 ms tick.
            selectCountText.setText(messageAdapter.getSelectedCount() + " selected");
            uiHandler.postDelayed(this, 100);
        }
    };
    /**
     * Restores the message editor in its container once no attachment is pending; re-posts itself.
     */
    private Runnable editorRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Restoring the editor takes two ticks. Once the strip's images are cleared, the first
            // tick empties the container while it shows the strip. The next tick, 100 ms later,
            // finds it empty and adds editText. A pending clip (mediaBytes set) blocks both
            // branches, so the audio holder stays.
            if (attachmentAdapter.getItemCount() == 0
                    && editorContainer.getChildCount() > 0
                    && editorContainer.getChildAt(0) != editText && mediaBytes==null) {
                editorContainer.removeAllViews();
            } else if (attachmentAdapter.getItemCount() == 0
                    && editorContainer.getChildCount() == 0 && mediaBytes==null) {
                editorContainer.addView(editText);
            }
            uiHandler.postDelayed(this, 100);
        }
    };
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Stops the pulsing content of the alert dialog whenever that dialog closes, including
            // the dismiss in onStop.
            if (rippleBackground != null) {
                rippleBackground.stopRippleAnimation();
            }
            DialogUtils.dismissDialog();
        }
    };

    /**
     * Get the screen width of the device in pixels
     */
    public static final int getScreenWidth(WindowManager windowManager) {
        // Reads the metrics of the default display, so the width follows the current orientation.
        // A phone held upright at 1080 px wide returns 1080.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Returns " " + input with a 40x40 px icon drawn over the leading space. The same single
     * character is clickable. With input "" the result is one character long, which
     * appendIconToText adds after the editor's text.
     */
    private SpannableString buildIconText(String input, int drawable) {
        Drawable d = ContextCompat.getDrawable(getContext(), drawable);
        d.setBounds(0, 0, 40, 40);
        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        String imageTag = " " + input;
        SpannableString spannableString = new SpannableString(imageTag);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the icon removes the last word of the typed text
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Splitting on single spaces drops trailing empty strings. So the editor text "see
                // you soon " (its last space is the icon) gives [see, you, soon], and removing the
                // last entry rebuilds "see you".
                ArrayList arrayList = new ArrayList(Arrays.asList(typedText.split(" ")));
                // A single word leaves nothing to keep, so the editor is cleared. No icon is added
                // back, since appendIconToText skips blank text anyway.
                if (arrayList.size() == 1) {
                    typedText = "";
                    editText.setText(typedText);
                } else {
                    arrayList.remove(arrayList.size() - 1);
                    typedText = "";
                    for (String string : (ArrayList<String>) arrayList) {
                        // The last word itself, not an equal word before it, gets no space.
                        if (string == arrayList.get(arrayList.size() - 1)) {
                            typedText += string;
                        } else {
                            typedText += (string + " ");
                        }
                    }
                    // setText fires onTextChanged, which copies the shortened text back into
                    // typedText. The icon span is gone after setText, so appendIconToText puts it
                    // back on the new last position.
                    editText.setText(typedText);
                    appendIconToText();
                }
            }
        };
        spannableString.setSpan(clickableSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the editor would not route taps to the ClickableSpan, and the
        // icon would do nothing.
        editText.setMovementMethod(LinkMovementMethod.getInstance());
        return spannableString;
    }

    private void initAlertDialog() {
        // The dialog is a square 1/1.2 of the screen width on each side. A 1080 px wide screen
        // gives 900 x 900 px.
        int sWidth = getScreenWidth(getActivity()
                .getWindowManager());
        alertDialog = new Dialog(getContext());
        alertDialog.setCancelable(false);
        // The platform requires requestFeature before setContentView, so this line must stay above
        // the content call.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.view_alert_dialog);
        alertDialog.getWindow().setLayout((int) (sWidth / 1.2),
                (int) (sWidth / 1.2));
        animator = (ViewAnimator) alertDialog.findViewById(R.id.animator);
        rippleBackground = (RippleBackground) alertDialog
                .findViewById(R.id.content);
        errorText = (TextView) alertDialog.findViewById(R.id.error);
        alertDialog.setOnDismissListener(dismissListener);
    }

    private void initBottomSheet() {
        // The sheet's three buttons carry no data until a list row is long-pressed. The long-click
        // listener in initViews tags them with that row's cursor, and onClick reads the tag back.
        bottomSheet = new BottomSheetDialog(getContext());
        bottomSheet.setContentView(R.layout.bottom_sheet);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.findViewById(R.id.delete).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.delete).setOnClickListener(this);
        bottomSheet.findViewById(R.id.share).setOnClickListener(this);
        bottomSheet.findViewById(R.id.copyText).setOnClickListener(this);
    }

    private void setupKeyboard(Context context) {
        ContactHelper.configureInput(context, editText);
        // The keyboard preference defaults to true here. When it is on, the cursor shows and the
        // editor takes focus at once.
        Boolean isKeyboardEnable = AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true);
        if (isKeyboardEnable) {
            editText.setCursorVisible(true);
            editText.requestFocus();
        }
    }

    private void setupAdsLayout(View vi) {
        // The cast requires the fragment to be hosted by MainActivity. When "closed_ads" is
        // purchased, the send card is pinned to the parent's bottom with no margin. Otherwise the
        // layout file's params stay as they are.
        MainActivity subActivity = (MainActivity) getActivity();
        boolean shouldShowAds = !(subActivity.isPurchased("closed_ads"));
        if (!shouldShowAds) {
            CardView cardView =
                    (CardView) vi.findViewById(R.id.sendCardView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = 0;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cardView.setLayoutParams(layoutParams);
        }
    }

    /**
     * With one recipient, the call button and number line show only if phoneNumbers[0] matches
     * Patterns.PHONE. The number line is hidden again when the display address itself matches,
     * since the title already shows a number then. With several recipients, both are hidden and
     * the title lists every address.
     */
    private void setupHeader(View vi) {
        final TextView mToolbarTitle = (TextView) vi.findViewById(R.id.toolbarTitle);
        final TextView mToolbarNumber = (TextView) vi.findViewById(R.id.toolbarNumber);
        vi.findViewById(R.id.bin).setOnClickListener(this);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mToolbarTitle.getLayoutParams();
        vi.findViewById(R.id.btnCall).setOnClickListener(this);
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            if (phoneNumbers.size()==1) {
                if (phoneNumbers!=null) {

                    if (Patterns.PHONE.matcher(phoneNumbers.get(0)).matches()) {
                        vi.findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
                        mToolbarNumber.setVisibility(View.VISIBLE);
                    } else {
                        vi.findViewById(R.id.btnCall).setVisibility(View.GONE);
                        mToolbarTitle.setGravity(Gravity.CENTER_VERTICAL);
                        // A rule value of -1 equals RelativeLayout.TRUE, so the title is centered
                        // in the toolbar once the number line or call button is gone.
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        mToolbarTitle.setLayoutParams(lp);
                    }
                    if (Patterns.PHONE.matcher(addresses.get(0)).matches()) {
                        mToolbarNumber.setVisibility(View.GONE);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        mToolbarTitle.setLayoutParams(lp);
                    }
                    SimpleDraweeView mHeaderImage = (SimpleDraweeView) vi.findViewById(R.id.profileImage);
                    // Looks up a contact for the number. If one is found, its contact URI goes to
                    // the drawee view. The view stays visible only if a drawable is present right
                    // after setting the URI.
                    Uri mImageUri = lookupContactUri(phoneNumbers.get(0));
                    if (mImageUri != null) {
                        mHeaderImage.setImageURI(mImageUri);
                        if (mHeaderImage.getDrawable() != null) {
                            mHeaderImage.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderImage.setVisibility(View.GONE);
                        }
                    } else {
                        mHeaderImage.setVisibility(View.GONE);
                    }
                    mToolbarTitle.setText(addresses.get(0));
                    if (mToolbarNumber.getVisibility() == View.VISIBLE) {
                        mToolbarNumber.setText(phoneNumbers.get(0));
                    }
                }
            } else if (phoneNumbers.size()>1) {
                mToolbarNumber.setVisibility(View.GONE);
                vi.findViewById(R.id.btnCall).setVisibility(View.GONE);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                mToolbarTitle.setLayoutParams(lp);
                // Each address is added with a leading ", ", and replaceFirst then drops the first
                // one. For [Ann, Bob] the builder holds ", Ann, Bob" and the title becomes "Ann,
                // Bob".
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<addresses.size(); i++) {
                    String message = ", " + addresses.get(i);
                    sb.append(message);
                }
                String finalName = sb.toString().replaceFirst(", ", "") != null?sb.toString().replaceFirst(", ", ""):"";
                mToolbarTitle.setText(finalName);
            }
        }
    }

    /**
     * Must run before setupHeader, applyTheme and the others, because it assigns editText,
     * messageList, sendCardView and the other fields they use. It also relies on onCreateView
     * having inflated audioHolderView already.
     */
    private void initViews(View vi) {
        editText = (EditText) vi.findViewById(R.id.edtText);
        editText.addTextChangedListener(this);
        messageList = (ListView) vi.findViewById(R.id.listView);
        editorContainer = (LinearLayout) vi.findViewById(R.id.msgEditor);
        ImageView attachment = (ImageView) vi.findViewById(R.id.attachment);
        attachmentDialog = (LinearLayout) vi.findViewById(R.id.attachmentDialog);
        selectedMsgLayout = (RelativeLayout) vi.findViewById(R.id.selectedMsgLayout);
        sendCardView = (CardView) vi.findViewById(R.id.sendCardView);
        selectCountText = (TextView) vi.findViewById(R.id.msgSelectCount);
        vi.findViewById(R.id.cancelDelete).setOnClickListener(this);
        vi.findViewById(R.id.deleteSelected).setOnClickListener(this);
        audioHolderView.findViewById(R.id.cancelMMsAudio).setOnClickListener(this);
        attachment.setOnClickListener(this);
        vi.findViewById(R.id.openGallery).setOnClickListener(this);
        vi.findViewById(R.id.selectAudio).setOnClickListener(this);
        if (phoneNumbers != null) {
            if (phoneNumbers.size() > 0) {
                // A first number that is not phone-like, such as a text sender name, turns the
                // composer into a read-only notice. The editor is disabled and voice, send and
                // attachment are hidden.
                if (!Patterns.PHONE.matcher(phoneNumbers.get(0)).matches()) {
                    editText.setEnabled(false);
                    vi.findViewById(R.id.voice).setVisibility(View.GONE);
                    vi.findViewById(R.id.send).setVisibility(View.GONE);
                    vi.findViewById(R.id.attachment).setVisibility(View.GONE);
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    editText.setTextColor(Color.LTGRAY);
                    editText.setHint("Sender doesn't support replies");
                }
            }
        }
        // For threadId "42" the selection is "thread_id =42". The same selection updates the sms
        // and mms providers, setting read on every row of the thread.
        String selection = "thread_id =" + threadId;
        ContentValues values = new ContentValues();
        values.put("read", true);
        Log.d("testing", "detailfragment: update");
            getContext().getContentResolver().update(
                    Uri.parse("content://sms"),
                    values, selection,  null);
        getContext().getContentResolver().update(
                Uri.parse("content://mms"),
                values, selection,  null);
        vi.findViewById(R.id.send).setOnClickListener(this);
        vi.findViewById(R.id.voice).setOnClickListener(this);
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // On a CursorAdapter, getItem moves the adapter's own cursor to row i and returns
                // it. So all three sheet buttons carry that one cursor, placed on the pressed row.
                Cursor tempCursor = (Cursor) messageAdapter.getItem(i);
                bottomSheet.findViewById(R.id.delete).setTag(tempCursor);
                bottomSheet.findViewById(R.id.share).setTag(tempCursor);
                bottomSheet.findViewById(R.id.copyText).setTag(tempCursor);
                bottomSheet.show();
                return true;
            }
        });
    }

    /**
     * Looks the number up through the PhoneLookup filter URI and builds a Contacts content URI
     * from the first match's _ID. It returns null for a null or blank number, when nothing
     * matches, or when the id is null. The cursor is closed on every path after the query.
     */
    private Uri lookupContactUri(String number) {
        Uri mImage_uri = null;
        if (number == null || number.trim().length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = getContext().getContentResolver().query(
                uri,
                new String[]{ContactsContract.Data.DISPLAY_NAME, BaseColumns._ID},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
           String Id_column = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            if(Id_column!=null) {
                Long id = new Long(Id_column);
                mImage_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        id);
            }
        }
        if (cursor != null)
            cursor.close();
        return mImage_uri;
    }

    /**
     * Asks any installed recognizer for free-form speech in the default locale. The text comes
     * back in onActivityResult under the given request code. When no recognizer activity exists,
     * the user only gets a toast.
     */
    private void startSpeechRecognition(int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Text to Speech is not supported on your device.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the dark-theme preference, default false. Dark mode recolors the status bar (API 21 and
     * up), toolbar, send button, list, card, editor and parent layout from color strings. Light
     * mode only sets the status bar, toolbar and send button to one blue. It reads messageList,
     * sendCardView and editText, so initViews must run first.
     */
    private void applyTheme(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ImageView sendButton = (ImageView) v.findViewById(R.id.send);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.detailParentLayout);
        boolean isDarkThemeSet = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (isDarkThemeSet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            }
            toolbar.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            sendButton.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            messageList.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            sendCardView.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            editText.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            editText.setHintTextColor(Color.parseColor(getContext().getResources().getString(R.string.light_gray_hint_text)));
            layout.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#0f64d2"));
            }
            toolbar.setBackgroundColor(Color.parseColor("#0f64d2"));
            sendButton.setBackgroundColor(Color.parseColor("#0f64d2"));
        }
    }

    /**
     * Queries every part row whose mid is the given message id. For parts of type text/plain, or
     * types containing "image" or "audio", it issues a delete on the part URI with a selection
     * built from that part's _id. Parts of any other type are left untouched.
     */
    private void deleteMmsParts(String mmsId) {
        Uri uri = Uri.parse("content://mms/part");
        String mmsWhere = "mid = " + mmsId;
        Cursor cur = getContext().getContentResolver().query(uri, null, mmsWhere, null, null);
        while (cur.moveToNext()) {
            String partId = cur.getString(cur.getColumnIndex("_id"));
            String contentType = cur.getString(cur.getColumnIndex("ct"));
            String partitionWhere = "pid = " + partId;
            if ("text/plain".equals(contentType)) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), partitionWhere, null);
            } else if (contentType.contains("image")) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), partitionWhere, null);
            } else if (contentType.contains("audio")) {
                getContext().getContentResolver().delete(Uri.parse("content://mms/part/"), partitionWhere, null);
            }
        }
        cur.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come from the app's own thread provider, oldest first. The newest message therefore
        // ends at the bottom, where onLoadFinished scrolls.
        String selection = "thread_id =" + threadId;
        return new CursorLoader(getContext(),
                ThreadContract.ThreadEntry.contentUri,
                null, selection, null, "date ASC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The image strip and audio holder are inflated once, here, with the container only
        // supplying layout params and not attached. They are moved into editorContainer later,
        // when an attachment is picked.
        recyclerView = new View(getActivity());
        recyclerView = inflater.inflate(R.layout.mms_recycler_view, container, false);
        audioHolderView = new View(getActivity());
        audioHolderView = inflater.inflate(R.layout.mms_audio_holder_layout, container, false);
        rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        editorContainer = (LinearLayout) rootView.findViewById(R.id.msgEditor);
        return rootView;
    }

    /**
     * Sends the typed text, the picked images or the picked audio to the thread's recipients.
     */
    public void sendMessage() throws InterruptedException {
        // The checks go in order and at most one branch sends. Typed text is sent when no images
        // are picked. Picked images are sent whenever present, with a null text body, so any typed
        // text is not sent with them. A pending clip is sent only when there are no images and the
        // editor is empty.
        Log.d("testing", "Detail Fragment: send2()");
        MainActivity.lastCommand += 1;
        isSending = true;
        // threadId must be a numeric string, for example "42", which becomes the long 42 handed to
        // sendNewMessage as the thread.
        long id = Integer.valueOf(threadId);
        Settings sendOpt = new Settings();
        sendOpt.setUseSystemSending(true);
        Transaction transaction = new Transaction(getContext(), sendOpt);
        Message mMessage = new Message();
        ArrayList<String> mStringArray = new ArrayList<>(phoneNumbers);
        String[] mNumbers = mStringArray.toArray(new String[mStringArray.size()]);
        if ((attachmentAdapter == null || attachmentAdapter.getItemCount() == 0) && editText.getText().toString().length() > 0) {
            // One recipient uses the single-address constructor and several use the array form.
            if (mNumbers.length == 1) {
                mMessage = new Message(editText.getText().toString(), mNumbers[0]);
            } else if (mNumbers.length > 1) {
                mMessage = new Message(editText.getText().toString(), mNumbers);
            }
            transaction.sendNewMessage(mMessage, id);
            listener.onMessageSent();
        } else if (attachmentAdapter != null && attachmentAdapter.getItemCount() > 0) {
            Message mmsMessage = new Message(null, mNumbers);
            for (int i = 0; i < attachmentAdapter.getItemCount(); i++) {
                mmsMessage.addImage(attachmentAdapter.getImage(i));
            }
            transaction.sendNewMessage(mmsMessage, id);
            listener.onMessageSent();
        } else if (mediaBytes != null) {
            Message mmsMessage = new Message(null, mNumbers);
            mmsMessage.setAudio(mediaBytes);
            transaction.sendNewMessage(mmsMessage, id);
            listener.onMessageSent();
        }
        // Runs after any branch, or none, so the editor always ends visible and empty.
        editText.setVisibility(View.VISIBLE);
        editText.getText().clear();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, such as backing out of a picker, are ignored for all three
        // request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case speechRequestCode:
                    if (data != null) {
                        // The first result is taken, since recognizer results are ordered from
                        // most to least confident. It replaces, not extends, the current text.
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        editText.setText(result.get(0));
                    }
                    break;
                case imageRequestCode:
                    // The picked items arrive as a parcelable list under "selectedImages". Each
                    // pick is opened as a File. Picks whose file does not exist are skipped, so
                    // the strip can hold fewer bitmaps than picks.
                    ArrayList<com.nguyenhoanglam.imagepicker.d.b_2> mImages = data.getParcelableArrayListExtra("selectedImages");
                    // Clearing first also detaches the strip if an earlier pick left it in the
                    // container, so addView does not get a view that already has a parent.
                    editorContainer.removeAllViews();
                    ArrayList<com.nguyenhoanglam.imagepicker.d.b_2> mImageList = new ArrayList<>(mImages);
                    RecyclerView recyclerView = (RecyclerView) this.recyclerView.findViewById(R.id.mmsRecyclerView);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    editorContainer.addView(recyclerView);
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    File compressedImageFile;
                    for (int i = 0; i < mImageList.size(); i++) {
                        compressedImageFile = new File(mImages.get(i).a());
                        if (compressedImageFile.exists()) {
                            final Bitmap bitmap = BitmapFactory.decodeFile(compressedImageFile.getAbsolutePath());
                            bitmaps.add(ContactHelper.scaleBitmap(bitmap, maxImageSize));
                        }
                    }
                    // A new adapter replaces the strip's contents, so a second pick replaces the
                    // first set instead of adding to it.
                    attachmentAdapter = new SelectedImageAdapter(bitmaps);
                    recyclerView.setAdapter(attachmentAdapter);
                    // Starts the loop that puts the editor back once the attachment list is
                    // emptied after a send, one loop however many picks were made.
                    uiHandler.removeCallbacks(editorRefreshTask);
                    uiHandler.post(editorRefreshTask);
                    break;
                case audioRequestCode:
                    if (data != null) {
                        Uri uri = data.getData();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The stream is read in 1 KB chunks into memory and closed by
                        // try-with-resources. A 3000-byte clip reads 1024, 1024 and 952 bytes,
                        // then -1 ends the loop.
                        try (InputStream input = getActivity().getContentResolver().openInputStream(uri)) {
                            byte[] buffer = new byte[1024];
                            int length = 0;
                            while ((length = input.read(buffer)) != -1) {
                                baos.write(buffer, 0, length);
                            }
                        } catch (Exception e) {
                            // A clip that cannot be read is not attached.
                            e.printStackTrace();
                            break;
                        }
                        // Only a fully read clip gets here. Its bytes become the pending
                        // attachment, and the audio holder takes the editor's place.
                        mediaBytes = baos.toByteArray();
                        editorContainer.removeAllViews();
                        editorContainer.addView(audioHolderView);
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnMessageSentListener) {
            listener = (OnMessageSentListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnMessageSentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or empty arguments leave the defaults: threadId null and both lists empty. The
        // "Address" and "phoneno" checks are independent, so either can be set without the other.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getString("ThreadId") != null && args.getString("ThreadId").length() > 0) {
                threadId = args.getString("ThreadId");
            }
            if (args.getStringArrayList("Address") != null && args.getStringArrayList("Address").size() > 0) {
                addresses = args.getStringArrayList("Address");
            } if (args.getStringArrayList("phoneno") != null && args.getStringArrayList("phoneno").size() > 0) {
                phoneNumbers = args.getStringArrayList("phoneno");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each delivered cursor gets a fresh adapter that registers a content observer. The list
        // then jumps to its last row, so with 20 messages it selects position 19.
        messageAdapter = new MessageCursorAdapter(
                getActivity(),
                ThreadContract.ThreadEntry.contentUri,
                R.layout.view_message_details_list_item,
                cursor,
                new String[]{},
                new int[]{},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,
                getActivity().getWindowManager()
        );
        messageList.setAdapter(messageAdapter);
        messageList.setSelection(messageAdapter.getCount() - 1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupHeader(view);
        applyTheme(view);
        initAlertDialog();
        initBottomSheet();
        setupAdsLayout(view);
        setupKeyboard(getContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        getLoaderManager().initLoader(1011, null, this);
        appendIconToText();
    }

    /**
     * Does nothing for blank text. Otherwise it appends the one-character icon span after the
     * current text, in white for the dark theme and black otherwise. So "hi" becomes "hi" followed
     * by the icon space, and that space then appears in typedText through onTextChanged.
     */
    public void appendIconToText() {
        if (editText.getText().toString().trim().length() > 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(editText.getText());
            boolean isDarkThemeSet = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
            if (isDarkThemeSet) {
                ssb.append(buildIconText("", R.mipmap.ic_wordpad_back_white));
            } else {
                ssb.append(buildIconText("", R.mipmap.ic_wordpad_back_black));
            }
            editText.setText(ssb);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onStop() {
        // Both dialogs are closed when the fragment stops. This needs initAlertDialog to have run.
        alertDialog.dismiss();
        DialogUtils.dismissDialog();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The repeating tasks stop with the views they update.
        uiHandler.removeCallbacks(updateSelectedCountTask);
        uiHandler.removeCallbacks(editorRefreshTask);
        super.onDestroyView();
    }

    /**
     * An empty editor simply takes the suggestion. Otherwise, with the keyboard preference on
     * (read here with default false), the last partial word is replaced. "hello wor" plus "world"
     * cuts "wor" and gives "hello world". Text ending in a space, such as the icon's, gives an
     * empty last word, so the suggestion is appended.
     */
    public void insertSuggestion(String text) {
        String temp;
        temp = editText.getText().toString();
        if (temp == null || temp.equalsIgnoreCase("")) {
            typedText = text;
            editText.setText(text);
        } else {
            Boolean isKeyboardEnable = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false);
            if (isKeyboardEnable) {
                typedText = temp;
                String mSubString = typedText.substring(typedText.lastIndexOf(" ") + 1);
                typedText = typedText.substring(0, typedText.length() - mSubString.length());
                typedText += text;
                typedText = typedText.trim();
                typedText = typedText.replace("  ", " ");
                editText.setText(typedText);
            } else {
                // With the keyboard off and the cursor strictly inside the text, the suggestion is
                // inserted at the cursor with a leading space. "see you" with the cursor at 3 plus
                // "all" gives "see all you". The result is then trimmed and double spaces
                // collapsed.
                if (editText.getSelectionStart() > 0 && editText.getSelectionStart() < typedText.length()) {
                    StringBuilder stringBuilder = new StringBuilder(typedText);
                    stringBuilder.insert(editText.getSelectionStart(), " " + text);
                    typedText = stringBuilder.toString();
                    typedText = typedText.trim();
                    typedText = typedText.replace("  ", " ");
                    editText.setText(typedText);
                } else {
                    typedText = temp;
                    String mSubString = typedText.substring(typedText.lastIndexOf(" ") + 1);
                    typedText = typedText.substring(0, typedText.length() - mSubString.length());
                    typedText += text;
                    typedText = typedText.trim();
                    typedText = typedText.replace("  ", " ");
                    editText.setText(typedText);
                }
            }
        }
        // The cursor moves to the end before the icon is re-added, so the icon lands after the
        // suggestion.
        editText.setSelection(editText.getText().toString().length());
        appendIconToText();
    }

    @Override
    public void onClick(final View view) {
        final RelativeLayout mmsAudioLayout = (RelativeLayout) audioHolderView.findViewById(R.id.mmsAudioLayout);
        int cx, cy, startRadius, endRadius;
        switch (view.getId()) {
            case R.id.send:
                try {
                    sendMessage();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Clearing the images empties the attachment adapter. editorRefreshTask depends on
                // that to stop showing the image strip. The sent audio is dropped as well.
                editorContainer.removeAllViews();
                editorContainer.addView(editText);
                mediaBytes = null;
                if (attachmentAdapter!=null) {
                    attachmentAdapter.clearImages();
                }
                break;
            case R.id.delete:
                // The tag is the adapter cursor placed on the long-pressed row. SMS rows are
                // deleted by sms_id from the sms provider. MMS rows are deleted by mms_id, along
                // with their parts. Afterwards, the row's thread id goes to
                // ContactHelper.loadConversation and the sheet closes.
                Cursor cursor = (Cursor) view.getTag();
                String type = cursor.getString(cursor.getColumnIndex("message_type"));
                if (type.equalsIgnoreCase("SMS")) {
                    String selection = "_id = " + String.valueOf(cursor.getInt(cursor.getColumnIndex("sms_id")));
                    getContext().getContentResolver().delete(Uri.parse("content://sms"), selection, null);
                } else if (type.equalsIgnoreCase("MMS")) {
                    int mms_id = cursor.getInt(cursor.getColumnIndex("mms_id"));
                    String selection = "_id = " + String.valueOf(mms_id);
                    getContext().getContentResolver().delete(Uri.parse("content://mms"), selection, null);
                    deleteMmsParts(String.valueOf(mms_id));
                }
                ContactHelper.loadConversation(getActivity(), cursor.getString(cursor.getColumnIndex("thread_id")));
                bottomSheet.dismiss();
                break;
            case R.id.share:
                // Opens a chooser that shares the row's SMS or MMS text body as plain text, with
                // "From: " plus the sender address as the subject. A row of another type shares a
                // null body.
                Cursor mCursor = (Cursor) view.getTag();
                String mType = mCursor.getString(mCursor.getColumnIndex("message_type"));
                String mAddress = mCursor.getString(mCursor.getColumnIndex("address"));
                String mTitle = "Share via:";
                String mBody = null;
                if (mType.equalsIgnoreCase("SMS")) {
                    mBody = mCursor.getString(mCursor.getColumnIndex("sms_text_body"));
                } else if (mType.equalsIgnoreCase("MMS")) {
                    mBody = mCursor.getString(mCursor.getColumnIndex("mms_text_body"));
                }
                startActivity(ShareCompat.IntentBuilder.from(getActivity()).setChooserTitle(mTitle).setText(mBody).setType("text/plain").setSubject("From: " + mAddress).createChooserIntent());
                bottomSheet.dismiss();
                break;
            case R.id.copyText:
                Cursor xCursor = (Cursor) view.getTag();
                String xType = xCursor.getString(xCursor.getColumnIndex("message_type"));
                String xAddress = xCursor.getString(xCursor.getColumnIndex("address"));
                String xBody = null;
                if (xType.equalsIgnoreCase("SMS")) {
                    xBody = xCursor.getString(xCursor.getColumnIndex("sms_text_body"));
                } else if (xType.equalsIgnoreCase("MMS")) {
                    xBody = xCursor.getString(xCursor.getColumnIndex("mms_text_body"));
                }
                // Puts the row's text body on the clipboard as plain text under the label "label"
                // and confirms with a toast.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", xBody);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Message Copied", Toast.LENGTH_SHORT).show();
                bottomSheet.dismiss();
                break;
            case R.id.voice:
                // Speech input only starts while the editor is visible.
                if (editText.getVisibility() == View.VISIBLE) {
                    startSpeechRecognition(speechRequestCode);
                }
                break;
            case R.id.bin:
                // Removing the callbacks before posting keeps repeated taps on the bin from
                // starting a second count loop. The selection bar then replaces the send card.
                messageAdapter.enableSelection();
                uiHandler.removeCallbacks(updateSelectedCountTask);
                uiHandler.post(updateSelectedCountTask);
                selectedMsgLayout.setVisibility(View.VISIBLE);
                sendCardView.setVisibility(View.GONE);
                break;
            case R.id.cancelDelete:
                // Leaves selection mode and clears every checked row. The send card comes back.
                selectedMsgLayout.setVisibility(View.GONE);
                messageAdapter.clearSelection();
                sendCardView.setVisibility(View.VISIBLE);
                break;
            case R.id.deleteSelected:
                // Each checked message is deleted as the sheet's delete does it, then the thread is
                // reloaded once and selection mode ends.
                Cursor rows = messageAdapter.getCursor();
                // Walks every adapter position and moves the shared cursor onto each checked one.
                // Rows not typed SMS are treated as MMS and lose their parts too. The ids go in as
                // bound arguments.
                for (int p = 0; p < messageAdapter.getCount(); p++) {
                    if (messageAdapter.isSelected(p) && rows.moveToPosition(p)) {
                        if (rows.getString(rows.getColumnIndex("message_type")).equalsIgnoreCase("SMS")) {
                            getContext().getContentResolver().delete(Uri.parse("content://sms"), "_id = ?", new String[]{rows.getString(rows.getColumnIndex("sms_id"))});
                        } else {
                            getContext().getContentResolver().delete(Uri.parse("content://mms"), "_id = ?", new String[]{rows.getString(rows.getColumnIndex("mms_id"))});
                            deleteMmsParts(rows.getString(rows.getColumnIndex("mms_id")));
                        }
                    }
                }
                ContactHelper.loadConversation(getActivity(), threadId);
                // Ending selection mode reuses the cancel button's branch, so the bar is hidden
                // and the selection cleared the same way.
                onClick(rootView.findViewById(R.id.cancelDelete));
                break;
            case R.id.attachment:
                // Reveal coordinates are relative to the menu view. The center x is left + right,
                // so a menu with left 0 and right 300 grows from x = 300, its right edge, at y =
                // top. The radius is the larger side, so a 300 x 200 menu grows to radius 300.
                cx = attachmentDialog.getLeft() + attachmentDialog.getRight();
                cy = attachmentDialog.getTop();
                startRadius = 0;
                endRadius = Math.max(attachmentDialog.getWidth(), attachmentDialog.getHeight()) ;
                final Animator appearDialogAnimator =
                        ViewAnimationUtils.createCircularReveal(attachmentDialog, cx, cy, startRadius, endRadius);
                appearDialogAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                appearDialogAnimator.setDuration(400);
                startRadius = Math.max(attachmentDialog.getWidth(), attachmentDialog.getHeight());
                endRadius = 0;
                final Animator disappearDialogAnimator =
                        ViewAnimationUtils.createCircularReveal(attachmentDialog, cx, cy, startRadius, endRadius);
                if (attachmentHidden) {
                    attachmentDialog.setVisibility(View.VISIBLE);
                    appearDialogAnimator.start();
                    attachmentHidden = false;
                } else {
                    // The menu stays visible while it shrinks and becomes INVISIBLE only when the
                    // animation ends. That is also when attachmentHidden flips back.
                    attachmentDialog.setVisibility(View.VISIBLE);
                    disappearDialogAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            attachmentDialog.setVisibility(View.INVISIBLE);
                            attachmentHidden = true;
                        }
                    });
                    disappearDialogAnimator.start();
                }
                break;
            case R.id.openGallery:
                // The image picker is started for imageRequestCode, and its list of picks comes
                // back in onActivityResult. The menu is hidden at once, without the shrink
                // animation.
                com.nguyenhoanglam.imagepicker.activity.a_2.a(this)
                        .a(true)
                        .a("Folder")
                        .b("Tap to select")
                        .a()
                        .b(10)
                        .a(imageRequestCode);
                attachmentDialog.setVisibility(View.GONE);
                break;
            case R.id.selectAudio:
                // Opens the system content picker for any audio type. The chosen URI returns under
                // audioRequestCode, where its bytes are read into mediaBytes.
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, audioRequestCode);
                attachmentDialog.setVisibility(View.GONE);
                break;
            case R.id.cancelMMsAudio:
                // Drops the pending clip and puts the editor back in place of the audio holder.
                editorContainer.removeAllViews();
                editorContainer.addView(editText);
                mediaBytes = null;
                break;
            case R.id.btnCall:
                if (phoneNumbers!=null && phoneNumbers.size() > 0) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumbers.get(0)));
                    // ACTION_CALL needs CALL_PHONE. Without that permission the tap asks for it,
                    // and the next tap calls.
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 204);
                    }
                }
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Runs on every change, including the setText calls in this class, so typedText always
        // matches the editor. With the keyboard preference on (default true), the cursor is forced
        // to the end after each change.
        typedText = editText.getText().toString();
        Boolean isKeyboardEnable = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true);
        if (isKeyboardEnable) {
            editText.setCursorVisible(true);
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Container Activity must implement this interface
     */
    public interface OnMessageSentListener {
        public void onMessageSent();
    }
}
