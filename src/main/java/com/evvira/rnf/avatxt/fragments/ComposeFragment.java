/*
 * Runs the compose screen, which has a recipients editor with chips and suggestions, a contact
 * list, the message history of one chosen recipient, and a message editor that holds text, picked
 * images or one audio clip. Text in the recipients editor is parsed in onTextChanged into the
 * recipients list. That list switches the screen between the contact list and a single
 * conversation, whose messages come from a CursorLoader. The send button calls sendToNumber or
 * sendToRecipients based on that list, and each sends text when no images are attached, otherwise
 * the images, otherwise the audio. Long presses tag one shared bottom sheet with a message cursor
 * or a contact, and its buttons delete, share or copy that item. The views come from onCreateView
 * and are wired in onViewCreated, and two Handler tasks repost every 100 ms until onDestroyView.
 */
package com.evvira.rnf.avatxt.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.ex.chips.RecipientEditTextView;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.adapters.ContactListAdapter;
import com.evvira.rnf.avatxt.adapters.MessageCursorAdapter;
import com.evvira.rnf.avatxt.adapters.SelectedImageAdapter;
import com.evvira.rnf.avatxt.database.ThreadContract;
import com.evvira.rnf.avatxt.models.Conversation;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.skyfishjy.library.RippleBackground;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * ComposeFragment class contains the logic to create new sms/mms messages.
 */

public class ComposeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher, View.OnClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Mirror of the message editor's text. onTextChanged refreshes it on every edit, and
     * appendContact and the token's click handler rewrite it before pushing it back into the
     * editor.
     */
    public String messageBody;
    ListView contactList;
    /**
     * Cleaned numbers from the recipients editor, replaced by a new list on each parsed change. It
     * has one entry per comma-separated item, keeping only digits and plus signs.
     */
    ArrayList<String> recipients = new ArrayList<String>();
    ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    private EditText messageText;
    private ListView messageList;
    private TextView errorText;
    private TextView selectedCountText;
    private View rootView;
    private DropdownContactSelectedListener dropdownListener;
    private String contactName;
    /**
     * Filled from the "textCopied" argument in onCreate, and put into the message editor by
     * initViews.
     */
    private String copiedText = null;
    private MessageCursorAdapter messageAdapter;
    /**
     * Filled from the "sharedImageUriAvatxt" argument in onCreate. initViews loads it as the first
     * attached image.
     */
    private String sharedImageUri = null;
    private ContactListAdapter contactAdapter;
    private com.android.ex.chips.BaseRecipientAdapter contactSuggestionAdapter;
    /**
     * Id of the loader for the chosen conversation's messages. showSingleContact restarts it, and
     * showContactList and a send to several recipients destroy it.
     */
    private int messageLoaderId = 1010;
    private RecipientEditTextView recipientsEditor;
    private RelativeLayout selectionLayout;
    private CardView recipientsCard;
    private android.support.design.widget.BottomSheetDialog bottomSheet;
    private ImageView mmsImage;
    private ViewAnimator alertAnimator;
    private Dialog alertDialog;
    private RippleBackground rippleBackground;
    /**
     * The whole picked audio file, held in memory. A non-null value means a clip is attached, and
     * the send methods use it only when no images are attached and the editor text is empty.
     */
    private byte[] attachmentBytes;
    private SelectedImageAdapter mmsAdapter;
    /**
     * These request codes are compile-time constants, so onActivityResult can use them as switch
     * case labels.
     */
    private final int audioRequestCode = 103;
    private final int galleryRequestCode = 104;
    private LinearLayout attachmentLayout;
    private LinearLayout messageContainer;
    /**
     * Size passed to ContactHelper.scaleBitmap for every attached image, from both the gallery and
     * a shared URI.
     */
    private int imageSize = 500;
    private CardView sendCard;
    private View mmsRecyclerHolder;
    private View audioHolder;
    /**
     * Drives the attachment button's toggle. It becomes false when the reveal starts and true
     * again only when the hide animation ends.
     */
    private boolean attachmentClosed = true;
    /**
     * true while the recipients editor's text is changed by this screen itself, which
     * onTextChanged then leaves alone.
     */
    private boolean editingRecipients;
    /**
     * Bound to the looper of the thread that constructs the fragment. Runs updateCountRunnable and
     * updateMmsRunnable, which onDestroyView removes.
     */
    private Handler handler = new Handler();
    /**
     * One instance, attached to alertDialog by setupAlertDialog.
     */
    private DismissListener dismissListener = new DismissListener();

    //method to get screen width
    public static final int getScreenWidth(WindowManager windowManager) {
        // Fills a DisplayMetrics from the default display and returns its width in pixels.
        // setupAlertDialog sizes its dialog from this value.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Method for the creation of a token span/view
     */

    private SpannableString buildTokenSpan(String text, int sourceId) {
        // Returns " " + text, with an image span and a clickable span over that leading space so
        // the icon becomes a tap target. Bounds must be set because ImageSpan draws the drawable
        // at its bounds, which start out empty. Here they are 40 by 40 pixels.
        Drawable sourceDrawable = android.support.v4.content.ContextCompat.getDrawable(getContext(), sourceId);
        sourceDrawable.setBounds(0, 0, 40, 40);
        //replacement span that spans ImageSpan
        ImageSpan imageSpan = new ImageSpan(sourceDrawable, ImageSpan.ALIGN_BOTTOM);
        //add one space before text
        text = " " + text;
        SpannableString spannableString = new SpannableString(text);
        // Both spans cover only index 0 to 1, the added space, so the icon takes that character's
        // place.
        spannableString.setSpan(imageSpan, 0, 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        //make the clickable part
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A tap drops the last word of messageBody. String.split drops trailing empty
                // strings, so the space the token adds at the end is not counted. For example,
                // "see you soon " splits into see, you and soon, and soon is removed.
                String[] words = messageBody.split(" ");
                ArrayList<String> wordList = new ArrayList<String>(Arrays.asList(words));

                // With a single word the editor is emptied and no new token is appended, because
                // appendImageSpan is not called on this path.
                if (wordList.size() == 1) {
                    messageBody = "";
                    messageText.setText(messageBody);
                } else {
                    wordList.remove(wordList.size() - 1);

                    messageBody = "";

                    for (String s : wordList) {
                        //check if the word is at the end of the message body
                        if (s.equals(wordList.indexOf(wordList.size()))) {
                            messageBody = messageBody + s;
                        } else {
                            messageBody = messageBody + s + " ";
                        }

                    }
                    // setText fires onTextChanged, which refreshes messageBody. Then
                    // appendImageSpan puts a fresh token on the end.
                    messageText.setText(messageBody);
                    appendImageSpan();
                }
            }
        };
        //make the span clickable
        spannableString.setSpan(clickableSpan, 0, 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        // ClickableSpan.onClick is only reached when the TextView uses LinkMovementMethod, so it
        // is set each time a token is built.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        return spannableString;
    }

    /**
     * Method to convert a queried contact into a list item
     */

    private Conversation toContactItem(List<com.github.b.a.b_2> contactItems, int i) {
        // Builds one Conversation from entry i of contactItems, passing eight of its values plus
        // false to the constructor, then copies its participants list.
        Conversation contactItem = new Conversation(contactItems.get(i).a(), contactItems.get(i).b(),
                contactItems.get(i).c(), contactItems.get(i).d(),
                contactItems.get(i).f(), contactItems.get(i).g(), contactItems.get(i).h(),
                contactItems.get(i).i(), false);
        contactItem.setParticipants(contactItems.get(i).e());
        return contactItem;
    }

    private void setupContactList(final ListView listView) {
        com.github.b.a.c_2.a(getContext());
        List<com.github.b.a.b_2> contactItems = com.github.b.a.c_2.a().a();

        ArrayList<Conversation> contacts = new ArrayList<Conversation>();

        // Each entry becomes a Conversation. The list and its adapter are rebuilt from scratch on
        // every call, which is how deleteContacts and cancelDelete refresh the screen.
        for (int i = 0; i < contactItems.size(); i++) {
            addContactItem(contactItems, contacts, i);
        }

        // Long presses on the contact list go to onItemLongClick, which tags the bottom sheet with
        // the contact.
        contactList.setOnItemLongClickListener(this);
        contactAdapter = new ContactListAdapter(getContext(), contacts);
        listView.setAdapter(contactAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Contacts with no participants ignore the tap.
                if (!contactAdapter.getContact(position).getParticipants().isEmpty()) {
                    //get all phone number in a string array
                    String[] result = new String[contactAdapter.getContact(position).getParticipants().size()];
                    for (int i = 0; i < contactAdapter.getContact(position).getParticipants().size(); i++) {
                        result[i] = contactAdapter.getContact(position).getParticipants().get(i).a();
                        // Whitespace is removed before deduplication, so the same number written
                        // with and without spaces counts once.
                        result[i] = result[i].replaceAll("\\s+", "");
                    }

                    // Deduplication example: "555 0100" and "5550100" both become "5550100",
                    // leaving one entry, so the chip is added directly and no dialog opens.
                    // HashSet order is not defined, so the dialog may list numbers in a different
                    // order than the contact does.
                    final String[] uniqueNumbers = new HashSet<String>(Arrays.asList(result)).toArray(new String[0]);
                    final ArrayList<String> selectedNumbers = new ArrayList<String>();

                    // With several numbers, a multi-choice dialog collects the checked ones. OK
                    // adds one chip per checked number under the contact's title, and Cancel adds
                    // nothing.
                    if (uniqueNumbers.length > 1) {
                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle("Select Phone Numbers")
                                .setMultiChoiceItems(uniqueNumbers, null, new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                        // selectedNumbers follows the checkboxes: a check adds the
                                        // number, and an uncheck removes it only if present.
                                        if (isChecked)
                                            // If the user checked the item, add it to the selected items
                                            selectedNumbers.add(uniqueNumbers[which]);
                                        else if (!isChecked && selectedNumbers.contains(uniqueNumbers[which]))
                                            // Else, if the item is already in the array, remove it
                                            selectedNumbers.remove(uniqueNumbers[which]);
                                    }
                                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (int i = 0; i < selectedNumbers.size(); i++) {

                                    String name = contactAdapter.getContact(position).getTitle();
                                    String number = selectedNumbers.get(i).toString();
                                    number = number.replaceAll("\\s+", "");

                                    recipientsEditor.submitItem(name, number);
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();

                    } else if (uniqueNumbers.length == 1) {
                        String name = contactAdapter.getContact(position).getTitle();
                        String number = uniqueNumbers[0].replaceAll("\\s+", "");

                        recipientsEditor.submitItem(name, number);
                    }
                }
            }
        });
    }

    /**
     * Method to send messages
     */
    private void sendToRecipients(ArrayList<String> recipients) {

        // Sends one message to every entry in recipients. Content is chosen in this order: text
        // when no images are attached and the editor is not empty, then the attached images, then
        // the audio clip. With no images, empty text and no audio, nothing is sent. Every branch
        // passes thread id 0.
        com.klinker.android.send_message.Settings settings = new com.klinker.android.send_message.Settings();
        settings.setUseSystemSending(true);

        ArrayList<String> contacts = new ArrayList<String>(recipients);
        // The array's length picks the Message constructor below.
        String[] contactArray = contacts.toArray(new String[recipients.size()]);
        com.klinker.android.send_message.Transaction transaction = new com.klinker.android.send_message.Transaction(getContext(), settings);
        com.klinker.android.send_message.Message defaultMessage = new com.klinker.android.send_message.Message();

        if ((mmsAdapter == null || mmsAdapter.getItemCount() == 0) && messageText.getText().toString().length() > 0) {
            com.klinker.android.send_message.Message message = null;

            // One recipient uses the single-address constructor and several use the array one.
            // With none, the empty default Message is sent.
            if (contactArray.length == 1) {
                message = new com.klinker.android.send_message.Message(messageText.getText().toString(), contactArray[0]);
            } else if (contactArray.length > 1) {
                message = new com.klinker.android.send_message.Message(messageText.getText().toString(), contactArray);
            } else
                message = defaultMessage;

            transaction.sendNewMessage(message, 0L);

        } else if (mmsAdapter != null && mmsAdapter.getItemCount() > 0) {
            // Image messages carry null text, and images are added in adapter order.
            com.klinker.android.send_message.Message message = new com.klinker.android.send_message.Message(null, contactArray);

            for (int i = 0; i < mmsAdapter.getItemCount(); i++) {
                message.addImage(mmsAdapter.getImage(i));
            }
            transaction.sendNewMessage(message, 0L);

            // Only the image and audio branches call loadConversation, and both pass "0".
            ContactHelper.loadConversation(getContext(), String.valueOf(0L));


        } else if (attachmentBytes != null) {
            com.klinker.android.send_message.Message message = new com.klinker.android.send_message.Message(null, contactArray);
            message.setAudio(attachmentBytes);

            transaction.sendNewMessage(message, 0L);

            ContactHelper.loadConversation(getContext(), String.valueOf(0L));
        }

        // The editor is cleared whichever branch ran.
        messageText.getText().clear();
    }

    /**
     * Same conversion as toContactItem, but the result is appended to contacts. setupContactList
     * calls it once per entry.
     */
    private void addContactItem(List<com.github.b.a.b_2> contactItems, ArrayList<Conversation> contacts, int i) {
        Conversation contactItem = new Conversation(contactItems.get(i).a(), contactItems.get(i).b(),
                contactItems.get(i).c(), contactItems.get(i).d(),
                contactItems.get(i).f(), contactItems.get(i).g(), contactItems.get(i).h(),
                contactItems.get(i).i(), false);
        contactItem.setParticipants(contactItems.get(i).e());
        contacts.add(contactItem);
    }

    /**
     * Method to build the AlertDialog and its dismiss listener
     */

    private void setupAlertDialog() {
        // Builds alertDialog once per view. It is a square of width / 1.2 pixels, so a 1080-pixel
        // screen gives 900 by 900.
        int width = ComposeFragment.getScreenWidth(getActivity().getWindow().getWindowManager());

        alertDialog = new Dialog(getContext());
        // Back does not close this dialog. It is closed only by dismiss(), which onStop() calls.
        alertDialog.setCancelable(false);
        // requestFeature must be called before setContentView adds content, or the window throws.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the inflated layout visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(com.evvira.rnf.avatxt.R.layout.view_alert_dialog);
        alertDialog.getWindow().setLayout((int) (width / 1.2), (int) (width / 1.2));

        // These views are looked up inside the dialog, not in the fragment's root view.
        alertAnimator = (ViewAnimator) alertDialog.findViewById(com.evvira.rnf.avatxt.R.id.animator);
        rippleBackground = (RippleBackground) alertDialog.findViewById(com.evvira.rnf.avatxt.R.id.content);

        errorText = (TextView) alertDialog.findViewById(com.evvira.rnf.avatxt.R.id.error);
        alertDialog.setOnDismissListener(dismissListener);
    }

    private void setupBottomSheet() {
        // A single sheet is reused. onItemLongClick sets the tags on its three buttons and shows
        // it, and onClick reads those tags and dismisses it.
        bottomSheet = new android.support.design.widget.BottomSheetDialog(getContext());
        bottomSheet.setContentView(com.evvira.rnf.avatxt.R.layout.bottom_sheet);
        bottomSheet.setCanceledOnTouchOutside(true);
        // The delete button is made visible here, so it shows whatever visibility the layout gives
        // it.
        bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.delete).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.delete).setOnClickListener(this);
        bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.share).setOnClickListener(this);
        bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.copyText).setOnClickListener(this);
    }

    /***
     * Used to retrieve cursor from all message threads
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored. The loader queries every row of the thread content URI, with no
        // projection or selection, oldest first.
        return new android.support.v4.content.CursorLoader(getContext(),
                ThreadContract.ThreadEntry.contentUri, null, null, null, "date ASC");
    }

    /**
     * Nothing is released here, so the adapter keeps its current cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void showSingleContact() {
        // Needs at least one entry in recipients. onTextChanged calls it only when there is
        // exactly one non-blank entry.
        messageList.setVisibility(View.VISIBLE);
        contactList.setVisibility(View.GONE);
        // Hiding the card takes the focus from the recipients editor, which turns its text into a chip.
        editingRecipients = true;
        recipientsCard.setVisibility(View.GONE);
        editingRecipients = false;
        sendCard.setVisibility(View.VISIBLE);

        // messageBody is resynced with the editor because the view is switching.
        messageBody = messageText.getText().toString();

        //set focus on the message compose edittext if the user has enabled keyboard
        if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true)) {
            messageText.setCursorVisible(true);
            messageText.requestFocus();
            messageText.setSelection(messageText.getText().length());
        }

        // Three lookups on the whitespace-free number, each tried only if the one before returned
        // null. The id passed to the listener may still be null.
        String id = ContactHelper.getThreadId(getContext(), recipients.get(0).replaceAll("\\s+", ""));
        if (id == null)
            id = ContactHelper.getThreadIdForAddress(getContext(), recipients.get(0).replaceAll("\\s+", ""));
        if (id == null)
            id = ContactHelper.getCanonicalAddressId(getContext(), recipients.get(0).replaceAll("\\s+", ""));

        // The host activity is told about the id. restartLoader then reruns the query, and
        // onLoadFinished attaches a fresh adapter.
        dropdownListener.onContactSelected(id);
        getLoaderManager().restartLoader(messageLoaderId, null, this);
    }

    private void showContactList() {
        // Destroying the loader first means no further onLoadFinished call reshows the message
        // list while the contact list is showing.
        getLoaderManager().destroyLoader(messageLoaderId);
        messageList.setVisibility(View.GONE);
        sendCard.setVisibility(View.GONE);
        contactList.setVisibility(View.VISIBLE);
        recipientsCard.setVisibility(View.VISIBLE);
    }

    private void focusMessageInput(Context context) {
        // Both editors pass through ContactHelper.configureInput, and then the message editor gets
        // focus when the keyboard preference is on, which is the default.
        ContactHelper.configureInput(context, recipientsEditor);
        ContactHelper.configureInput(context, messageText);

        //set focus on the message compose edittext if the user has enabled keyboard
        if (AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true)) {
            messageText.setCursorVisible(true);
            messageText.requestFocus();
        }
    }

    private void setupSendCard(View v) {
        // Casts the host to MainActivity, so any other host throws here.
        boolean closedAds = ((MainActivity) getActivity()).isPurchased("closed_ads");

        sendCard = (CardView) v.findViewById(com.evvira.rnf.avatxt.R.id.sendCardView);

        //move the send card to the bottom once the ads are closed
        if (closedAds) {
            // The new params replace all of the card's layout-file params: full width, wrap
            // height, aligned to the parent's bottom with no bottom margin.
            RelativeLayout.LayoutParams cardViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            cardViewLayoutParams.bottomMargin = 0;
            cardViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sendCard.setLayoutParams(cardViewLayoutParams);
        }
    }

    private void deleteContacts(final ArrayList<Conversation> contacts) {
        android.support.v7.app.AlertDialog.Builder confirmDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
        confirmDialog.setMessage("Are you sure?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton("Yes, I'm sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (int x = 0; x < contacts.size(); x++) {
                    // The conversation's thread id is used as the CONTACT_ID in the RawContacts
                    // delete.
                    String rawId = String.valueOf(contacts.get(x).getThreadId());

                    // Each contact gets its own one-operation batch. A RemoteException or
                    // OperationApplicationException is printed and the loop goes on to the next
                    // contact.
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
                    String[] params = new String[]{rawId};
                    operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                            .withSelection(where, params)
                            .build());
                    try {
                        getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }

                // The list is rebuilt from the contacts store. The toast reports contacts.size().
                setupContactList(contactList);
                Toast.makeText(getContext(), contacts.size() + " contact(s) deleted", Toast.LENGTH_SHORT).show();
            }
        });
        confirmDialog.create().show();
    }

    private void initViews(View v) {

        // Both editors share this fragment's TextWatcher, and onTextChanged tells them apart by
        // comparing the Editable.
        messageText = (EditText) v.findViewById(com.evvira.rnf.avatxt.R.id.edtText);
        recipientsCard = (CardView) v.findViewById(com.evvira.rnf.avatxt.R.id.cardRecipients);
        messageText.addTextChangedListener(this);
        // The first layout pass calls onGlobalLayout, which removes the listener again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mmsImage = (ImageView) v.findViewById(com.evvira.rnf.avatxt.R.id.selectedMmsImage);
        messageContainer = (LinearLayout) v.findViewById(com.evvira.rnf.avatxt.R.id.msgEditor);
        ImageView attachmentButton = (ImageView) v.findViewById(com.evvira.rnf.avatxt.R.id.attachment);
        selectionLayout = (RelativeLayout) v.findViewById(com.evvira.rnf.avatxt.R.id.selectedContactLayout);
        v.findViewById(com.evvira.rnf.avatxt.R.id.cancelDelete).setOnClickListener(this);
        v.findViewById(com.evvira.rnf.avatxt.R.id.deleteSelected).setOnClickListener(this);

        selectedCountText = (TextView) v.findViewById(com.evvira.rnf.avatxt.R.id.contactSelectCount);
        // Starts the selection-count task, which reposts itself until onDestroyView.
        handler.post(updateCountRunnable);

        // audioHolder was inflated in onCreateView, so initViews must run after it.
        audioHolder.findViewById(com.evvira.rnf.avatxt.R.id.cancelMMsAudio).setOnClickListener(this);

        attachmentLayout = (LinearLayout) v.findViewById(com.evvira.rnf.avatxt.R.id.attachmentDialog);
        audioHolder.findViewById(com.evvira.rnf.avatxt.R.id.cancelMMsAudio).setOnClickListener(this);
        attachmentButton.setOnClickListener(this);
        v.findViewById(com.evvira.rnf.avatxt.R.id.openGallery).setOnClickListener(this);
        v.findViewById(com.evvira.rnf.avatxt.R.id.selectAudio).setOnClickListener(this);

        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard for this view's window when the screen opens.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Suggestions come from a phone-number query, and setShowMobileOnly(false) includes
        // numbers that are not mobile.
        contactSuggestionAdapter = new com.android.ex.chips.BaseRecipientAdapter(com.android.ex.chips.BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());
        contactSuggestionAdapter.setShowMobileOnly(false);

        messageList = (ListView) v.findViewById(com.evvira.rnf.avatxt.R.id.listView);
        contactList = (ListView) v.findViewById(com.evvira.rnf.avatxt.R.id.contactListView);

        // Builds the contact list before recipientsEditor is assigned. The list's click handler
        // only uses that field later, on a tap.
        setupContactList(contactList);

        recipientsEditor = (RecipientEditTextView) v.findViewById(com.evvira.rnf.avatxt.R.id.phone_retv);
        // CommaTokenizer separates entries with commas, which matches the split(",") in
        // onTextChanged.
        recipientsEditor.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        recipientsEditor.setAdapter(contactSuggestionAdapter);
        recipientsEditor.addTextChangedListener(this);
        recipientsEditor.setOnItemClickListener(this);
        // onTouch watches taps on the editor's right-hand drawable.
        recipientsEditor.setOnTouchListener(this);

        if (contactName != null) {
            // Runs after 1000 ms. addFirstSuggestion does nothing while the suggestion adapter is
            // empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addFirstSuggestion();
                }
            }, 1000L);

        }

        View b = v.findViewById(com.evvira.rnf.avatxt.R.id.send);
        b.setOnClickListener(this);

        messageList.setOnItemLongClickListener(this);

        // Setting the copied text fires onTextChanged, which stores it in messageBody.
        if (copiedText != null)
            messageText.setText(copiedText);

        // A shared image replaces the text editor with a horizontal image strip.
        if (sharedImageUri != null) {
            // A shared image empties the message area, adds the image strip, and loads and scales
            // the bitmap into a one-image adapter.
            messageContainer.removeAllViews();

            ArrayList<Bitmap> images = new ArrayList<Bitmap>();
            RecyclerView mmsRecyclerView = (RecyclerView) mmsRecyclerHolder.findViewById(com.evvira.rnf.avatxt.R.id.mmsRecyclerView);
            mmsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            mmsRecyclerView.setItemAnimator(new DefaultItemAnimator());

            messageContainer.addView(mmsRecyclerView);

            Bitmap bitmap = ContactHelper.loadBitmap(getContext(), sharedImageUri);
            bitmap = ContactHelper.scaleBitmap(bitmap, imageSize);
            images.add(bitmap);

            mmsAdapter = new SelectedImageAdapter(images);
            mmsRecyclerView.setAdapter(mmsAdapter);

            // updateMmsRunnable puts the text editor back once the images are cleared.
            handler.post(updateMmsRunnable);
        }

        // Runs last because it recolours views assigned above, including recipientsEditor,
        // messageList and selectionLayout.
        applyDarkTheme(v);
    }

    /**
     * Method to handle styling for dark themes
     */

    private void applyDarkTheme(View v) {
        ImageView send = (ImageView) v.findViewById(com.evvira.rnf.avatxt.R.id.send);
        TextView tvTo = (TextView) v.findViewById(com.evvira.rnf.avatxt.R.id.tvTo);
        CardView recipientsCardView = (CardView) v.findViewById(com.evvira.rnf.avatxt.R.id.cardRecipients);
        CardView sendCardView = (CardView) v.findViewById(com.evvira.rnf.avatxt.R.id.sendCardView);

        // Runs only when the DARK_THEME preference is true, which is off by default. The colours
        // are hex strings from resources parsed with Color.parseColor, and in the light theme the
        // layout colours stay.
        if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
            rootView.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.bg_dark_theme)));

            send.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.dark_theme_darkest_shade)));
            tvTo.setTextColor(Color.parseColor(getContext().getResources().getString(com.evvira.rnf.avatxt.R.string.light_gray_text)));
            selectionLayout.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.dark_theme_darkest_shade)));

            recipientsEditor.setTextColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.dark_theme_regular_text)));
            recipientsEditor.setHintTextColor(Color.parseColor(getContext().getResources().getString(com.evvira.rnf.avatxt.R.string.light_gray_hint_text)));
            recipientsCardView.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.bg_dark_theme)));

            messageList.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.bg_dark_theme)));
            sendCardView.setBackgroundColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.bg_dark_theme)));
            messageText.setTextColor(Color.parseColor(getContext().getString(com.evvira.rnf.avatxt.R.string.dark_theme_regular_text)));
        }

    }

    /**
     * Sends the message to a single recipient
     */
    private void sendToNumber(String recipient) {
        // Thread id defaults to 0 when no thread exists. Otherwise the id string is parsed with
        // Integer.valueOf and widened to long.
        long threadId = 0;

        if (ContactHelper.getThreadId(getContext(), recipient.trim()) != null)
            threadId = Integer.valueOf(ContactHelper.getThreadId(getContext(), recipient.trim()));

        com.klinker.android.send_message.Settings settings = new com.klinker.android.send_message.Settings();

        settings.setUseSystemSending(true);

        com.klinker.android.send_message.Transaction transaction = new com.klinker.android.send_message.Transaction(getContext(), settings);
        com.klinker.android.send_message.Message defaultMessage = new com.klinker.android.send_message.Message();

        // Same content order as sendToRecipients: text when no images are attached and the editor
        // is not empty, then the images, then the audio. Each branch then reloads the conversation
        // for threadId.
        if ((mmsAdapter == null || mmsAdapter.getItemCount() == 0) && messageText.getText().toString().length() > 0) {
            transaction.sendNewMessage(new com.klinker.android.send_message.Message(messageText.getText().toString(), recipient), threadId);

            ContactHelper.loadConversation(getContext(), String.valueOf(threadId));
        } else if (mmsAdapter != null && mmsAdapter.getItemCount() > 0) {
            com.klinker.android.send_message.Message message = new com.klinker.android.send_message.Message(null, recipient);

            for (int i = 0; i < mmsAdapter.getItemCount(); i++) {
                message.addImage(mmsAdapter.getImage(i));
            }
            transaction.sendNewMessage(message, threadId);

            ContactHelper.loadConversation(getContext(), String.valueOf(threadId));
        } else if (attachmentBytes != null) {

            // The audio branch reuses the empty default Message, setting its address and audio
            // bytes.
            defaultMessage.setAddress(recipient);
            defaultMessage.setAudio(attachmentBytes);

            transaction.sendNewMessage(defaultMessage, threadId);

            ContactHelper.loadConversation(getContext(), String.valueOf(threadId));
        }

        messageText.getText().clear();
    }

    private void deleteMmsParts(String mmsId) {
        // Queries the MMS part rows whose mid equals mmsId.
        Uri part = Uri.parse("content://mms/part");
        String partSelection = "mid = " + mmsId;
        Cursor partCursor = getContext().getContentResolver().query(part,
                null, partSelection, null, null);

        while (partCursor.moveToNext()) {

            String contentType = "";
            String partId = partCursor.getString(partCursor
                    .getColumnIndex("_id"));

            contentType = partCursor.getString(partCursor
                    .getColumnIndex("ct"));

            // The delete selection is built by string concatenation from the part's _id.
            String realPartSelection = "pid = " + partId;

            // Only text/plain parts and parts whose type contains "image" or "audio" are deleted.
            // Other types are left.
            if ("text/plain".equals(contentType)) {
                Uri realPart = Uri.parse("content://mms/part/");

                getContext().getContentResolver().delete(realPart, realPartSelection,
                        null);
            } else if (contentType.contains("image")) {
                Uri realPart = Uri.parse("content://mms/part/");

                getContext().getContentResolver().delete(realPart, realPartSelection,
                        null);
            } else if (contentType.contains("audio")) {
                Uri realPart = Uri.parse("content://mms/part/");

                getContext().getContentResolver().delete(realPart, realPartSelection,
                        null);
            }
        }

        // The cursor is closed after the loop.
        partCursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The title is the contact name when one was passed in arguments, otherwise the contacts
        // screen title.
        if (contactName != null)
            setActivityTitle(contactName);
        else
            setTitleResource(com.evvira.rnf.avatxt.R.string.screen_contacts);

        mmsRecyclerHolder = new View(getActivity());
        // Inflated unattached, because this holder and audioHolder are swapped into
        // messageContainer later by initViews, onActivityResult and onClick.
        mmsRecyclerHolder = inflater.inflate(com.evvira.rnf.avatxt.R.layout.mms_recycler_view, container, false);

        audioHolder = new View(getActivity());
        audioHolder = inflater.inflate(com.evvira.rnf.avatxt.R.layout.mms_audio_holder_layout, container, false);

        rootView = inflater.inflate(com.evvira.rnf.avatxt.R.layout.fragment_compose,
                container, false);
        // messageContainer is assigned here and again in initViews from the same view.
        messageContainer = (LinearLayout) rootView.findViewById(com.evvira.rnf.avatxt.R.id.msgEditor);
        return rootView;
    }

    //method to automatically add text to the contact editor box
    public void addFirstSuggestion() {
        // Only while addContactByName left no chip, so the named contact is not added twice.
        if (contactSuggestionAdapter.getCount() > 0 && recipientsEditor.getSortedRecipients().length == 0) {
            // Called 1000 ms after initViews when contactName is set. The first suggestion's
            // number has its whitespace removed, it is added as a chip, and its name becomes the
            // title.
            String name = contactSuggestionAdapter.getItem(0).getDisplayName();
            String number = contactSuggestionAdapter.getItem(0).getDestination();

            number = number.replaceAll("\\s+", "");

            recipientsEditor.submitItem(name, number);
            //get contact name to display at the top of the conversation
            contactName = name;
            //set the title
            setActivityTitle(contactName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls super first, and returns at once for any result other than RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data, and nothing changes.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            // The cases are audioRequestCode and galleryRequestCode, the codes the audio and image
            // pickers are started with.
            case audioRequestCode:

                if (data != null) {
                    Uri uri = data.getData();
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // The picked URI is read through the ContentResolver in 1 KB chunks. If
                    // reading fails, the exception is logged and no audio is attached.
                    try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                        byte[] buf = new byte[1024];

                        while (true) {
                            int readCount = in.read(buf);
                            if (-1 == readCount)
                                break;
                            bout.write(buf, 0, readCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                    // A new pick replaces any earlier clip, and the audio holder takes the
                    // editor's place.
                    attachmentBytes = bout.toByteArray();

                    messageContainer.removeAllViews();
                    messageContainer.addView(audioHolder);
                }
                break;
            case galleryRequestCode:

                // The picked items come from the "selectedImages" extra.
                ArrayList<com.nguyenhoanglam.imagepicker.d.b_2> selected = data.getParcelableArrayListExtra("selectedImages");

                messageContainer.removeAllViews();

                // The loop runs over the copy's size but reads from selected.
                ArrayList<com.nguyenhoanglam.imagepicker.d.b_2> selectedCopy = new ArrayList<com.nguyenhoanglam.imagepicker.d.b_2>(selected);

                ArrayList<Bitmap> images = new ArrayList<Bitmap>();
                RecyclerView mmsRecyclerView = (RecyclerView) mmsRecyclerHolder.findViewById(com.evvira.rnf.avatxt.R.id.mmsRecyclerView);
                mmsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                mmsRecyclerView.setItemAnimator(new DefaultItemAnimator());

                messageContainer.addView(mmsRecyclerView);

                for (int i = 0; i < selectedCopy.size(); i++) {
                    File file = new File(selected.get(i).a());
                    // Files that no longer exist are skipped, so the adapter can hold fewer images
                    // than were picked. Each remaining file is decoded and scaled.
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        bitmap = ContactHelper.scaleBitmap(bitmap, imageSize);
                        images.add(bitmap);
                    }
                }

                // A new adapter replaces any earlier images instead of adding to them.
                mmsAdapter = new SelectedImageAdapter(images);
                mmsRecyclerView.setAdapter(mmsAdapter);

                // One repeating check at a time, however many picks were made.
                handler.removeCallbacks(updateMmsRunnable);
                handler.post(updateMmsRunnable);
                break;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement DropdownContactSelectedListener, or attaching throws
        // ClassCastException with a message naming the activity.
        super.onAttach(activity);

        try {
            dropdownListener = (DropdownContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDropdownContactSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads three optional string arguments, skipping null values, and turns on options menu
        // callbacks.
        super.onCreate(savedInstanceState);
        setTitle(getClass().getSimpleName());
        Bundle args = getArguments();

        if (args != null) {
            if (args.getString("displayName") != null)
                contactName = args.getString("displayName");

            if (args.getString("textCopied") != null)
                copiedText = args.getString("textCopied");

            if (args.getString("sharedImageUriAvatxt") != null) {
                sharedImageUri = args.getString("sharedImageUriAvatxt");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load builds a new adapter. FLAG_REGISTER_CONTENT_OBSERVER makes it requery when the
        // content changes.
        messageAdapter = new MessageCursorAdapter(getContext(),
                ThreadContract.ThreadEntry.contentUri,
                com.evvira.rnf.avatxt.R.layout.view_message_details_list_item, data, new String[]{}, new int[]{},
                android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, getActivity().getWindowManager());

        messageList.setAdapter(messageAdapter);
        messageList.setVisibility(View.VISIBLE);
        // Rows are oldest first, so selecting count - 1 scrolls to the newest message. With no
        // rows the position is -1.
        messageList.setSelection(messageAdapter.getCount() - 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is shared, and its add item is hidden on this screen.
        inflater.inflate(com.evvira.rnf.avatxt.R.menu.menu_word_pad, menu);
        MenuItem item = menu.findItem(com.evvira.rnf.avatxt.R.id.add);
        item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupAlertDialog must run here because onStop() dismisses alertDialog without a null check.
        setupSendCard(view);
        // initViews needs rootView, audioHolder and mmsRecyclerHolder, all created in
        // onCreateView.
        initViews(view);
        setupAlertDialog();
        setupBottomSheet();
        focusMessageInput(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear item starts selection mode only while the contact list is visible, but the
        // item is reported handled either way.
        boolean result = false;

        switch (item.getItemId()) {
            case com.evvira.rnf.avatxt.R.id.clear:
                if (contactList.getVisibility() == View.VISIBLE) {
                    contactAdapter.startSelection();
                    selectionLayout.setVisibility(View.VISIBLE);
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public void appendImageSpan() {
        // Blank text gets no token.
        if (messageText.getText().toString().trim().length() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The current text, spans included, is copied and then the token is appended. setText
            // fires onTextChanged, so messageBody ends with the token's space.
            builder.append(messageText.getText());

            if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
                builder.append(buildTokenSpan("", com.evvira.rnf.avatxt.R.mipmap.ic_wordpad_back_white));
            } else {
                builder.append(buildTokenSpan("", com.evvira.rnf.avatxt.R.mipmap.ic_wordpad_back_black));
            }

            messageText.setText(builder);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Dismissing calls DismissListener, which stops the ripple animation.
        alertDialog.dismiss();
        DialogUtils.dismissDialog();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The repeating tasks stop with the views they update.
        handler.removeCallbacks(updateCountRunnable);
        handler.removeCallbacks(updateMmsRunnable);
        super.onDestroyView();
    }

    /**
     * Method to append the selected contact from the Contact Panel
     */

    public void appendContact(String contactName) {
        // With an empty editor the name becomes the whole body. Otherwise it either goes in at the
        // cursor or replaces the last word.
        String body = messageText.getText().toString();
        String word;

        if (body == null || body.equalsIgnoreCase("")) {
            messageBody = contactName;
            messageText.setText(contactName);
        } else {
            // Unlike the other reads of this preference, a missing value here counts as off.
            if (!AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false)) {
                //if user is clicking on word and keyboard is not enabled to allow easy link between message body and click events
                if (messageText.getSelectionStart() > 0 && messageText.getSelectionStart() < messageBody.length()) {
                    StringBuilder stringBuilder = new StringBuilder(messageBody);
                    stringBuilder.insert(messageText.getSelectionStart(), " " + contactName);
                    messageBody = stringBuilder.toString();
                    messageBody.trim();
                    // Each pair of spaces becomes one.
                    messageBody = messageBody.replace("  ", " ");
                    messageText.setText(messageBody);
                } else {
                    messageBody = body;
                    // Replaces the last word. For "hello wor", lastIndexOf(" ") is 5, so word is
                    // "wor", and adding "World" gives "hello World".
                    word = messageBody.substring(messageBody.lastIndexOf(" ") + 1);
                    messageBody = messageBody.substring(0, messageBody.length() - word.length());
                    messageBody = messageBody + contactName;
                    messageBody.trim();
                    messageBody = messageBody.replace("  ", " ");
                    messageText.setText(messageBody);
                }
            } else {
                messageBody = body;
                word = messageBody.substring(messageBody.lastIndexOf(" ") + 1);
                messageBody = messageBody.substring(0, messageBody.length() - word.length());
                messageBody = messageBody + contactName;
                messageBody.trim();
                messageBody = messageBody.replace("  ", " ");
                messageText.setText(messageBody);
            }
        }
        // Moves the cursor to the end and appends the delete token.
        messageText.setSelection(messageText.getText().toString().length());
        appendImageSpan();
    }

    /**
     * Method for adding contact to the Edit Recipient
     */

    public void addContactByName(String displayName) {
        //fake typing and deleting a space so the suggestions for the contact are fetched
        editingRecipients = true;
        recipientsEditor.setText(displayName);
        recipientsEditor.requestFocus();
        // RecipientEditTextView.setSelection does nothing, so the cursor is set on the text itself.
        android.text.Selection.setSelection(recipientsEditor.getText(), recipientsEditor.getText().length());
        recipientsEditor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0));
        recipientsEditor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0));
        recipientsEditor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
        recipientsEditor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
        editingRecipients = false;
        // The finished text is read as the recipient list once.
        onTextChanged(recipientsEditor.getText(), 0, 0, recipientsEditor.length());

        if (TextUtils.isEmpty(displayName)) {
            return;
        } else {
            // The contact query is filtered by displayName, and each result is turned into a
            // Conversation by toContactItem.
            com.github.b.a.h query = com.github.b.a.c_2.a();
            query.a(com.github.b.a.b_2.b_3.DisplayName, displayName);

            List<com.github.b.a.b_2> contactItems = query.a();
            ArrayList<Conversation> contacts = new ArrayList<Conversation>();

            for (int i = 0; i < contactItems.size(); i++) {
                Conversation contactItem = toContactItem(contactItems, i);
                contacts.add(contactItem);
            }

            // A chip is added only when exactly one contact matches and it has exactly one
            // participant. Anything else leaves the chip to the suggestions.
            if (contacts == null || contacts.size() != 1 || contacts.get(0).getParticipants().size() != 1)
                return;

            recipientsEditor.requestFocus();
            recipientsEditor.submitItem(displayName, contacts.get(0).getParticipants().get(0).a());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.evvira.rnf.avatxt.R.id.attachment:

                // get the center for the clipping circle
                int cx = (attachmentLayout.getLeft() + attachmentLayout.getRight());
                int cy = (attachmentLayout.getTop());

                // get the final radius for the clipping circle
                int startRadius = 0;
                // The radius is the larger side of the panel, so a 600 by 300 panel gives 600.
                int endRadius = Math.max(attachmentLayout.getWidth(), attachmentLayout.getHeight());

                Animator anim =
                        ViewAnimationUtils.createCircularReveal(attachmentLayout, cx, cy, startRadius, endRadius);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(400);
                int initialRadius = Math.max(attachmentLayout.getWidth(), attachmentLayout.getHeight());

                // create the animation (the final radius is zero)
                Animator hideAnim =
                        ViewAnimationUtils.createCircularReveal(attachmentLayout, cx, cy, initialRadius, 0);

                // When closed, the panel is shown and revealed. Otherwise it stays visible until
                // the hide animation ends, and only then is it made invisible and marked closed.
                if (attachmentClosed) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    anim.start();
                    attachmentClosed = false;
                } else {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    hideAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            attachmentLayout.setVisibility(View.INVISIBLE);
                            attachmentClosed = true;
                        }
                    });
                    hideAnim.start();
                }

                break;
            case com.evvira.rnf.avatxt.R.id.send:
                // One recipient is sent with whitespace removed, and several go through
                // sendToRecipients. With none, nothing is sent, but the editor, images and audio
                // are still cleared below.
                if (recipients.size() == 1) {
                    sendToNumber(recipients.get(0).replaceAll("\\s+", ""));
                } else if (recipients.size() > 1) {
                    sendToRecipients(recipients);
                }

                // After a send to several recipients the message loader is destroyed.
                if (recipients.size() > 1)
                    getLoaderManager().destroyLoader(messageLoaderId);

                messageText.getText().clear();
                // The text editor takes the place of any image strip or audio holder.
                messageContainer.removeAllViews();
                messageContainer.addView(messageText);
                // The sent audio is dropped, so a later send does not repeat it.
                attachmentBytes = null;

                // Clearing the images lets updateMmsRunnable see an empty adapter.
                if (mmsAdapter != null)
                    mmsAdapter.clearImages();
                break;
            case com.evvira.rnf.avatxt.R.id.delete:
                // The tag set by onItemLongClick decides what is deleted: a message cursor or a
                // contact.
                if (view.getTag() instanceof android.database.Cursor) {

                    Cursor cursor = (Cursor) view.getTag();
                    String type = cursor.getString(cursor.getColumnIndex("message_type"));

                    // An SMS row is deleted by its sms_id. An MMS row is deleted by mms_id, and
                    // then its parts by deleteMmsParts.
                    if (type.equalsIgnoreCase("SMS")) {
                        String selection = "_id = " + String.valueOf(cursor.getInt(cursor.getColumnIndex("sms_id")));
                        getContext().getContentResolver().delete(Uri.parse("content://sms"), selection, null);
                    } else if (type.equalsIgnoreCase("MMS")) {
                        int mmsId = cursor.getInt(cursor.getColumnIndex("mms_id"));
                        String selection = "_id = " + String.valueOf(mmsId);
                        getContext().getContentResolver().delete(Uri.parse("content://mms"), selection, null);

                        deleteMmsParts(String.valueOf(mmsId));
                    }

                    // Reloads the conversation named by the row's thread_id.
                    ContactHelper.loadConversation(getActivity(), cursor.getString(cursor.getColumnIndex("thread_id")));
                } else if (view.getTag() instanceof Conversation) {
                    Conversation contact = (Conversation) view.getTag();
                    ArrayList<Conversation> contacts = new ArrayList<Conversation>();
                    contacts.add(contact);
                    deleteContacts(contacts);
                }

                // Every branch dismisses the sheet at the end.
                bottomSheet.dismiss();
                break;
            case com.evvira.rnf.avatxt.R.id.share:
                if (view.getTag() instanceof android.database.Cursor) {
                    Cursor cursor = (Cursor) view.getTag();
                    String body = null;
                    String type = cursor.getString(cursor.getColumnIndex("message_type"));
                    String fromphone = cursor.getString(cursor.getColumnIndex("address"));

                    // For any other message_type the body stays null.
                    if (type.equalsIgnoreCase("SMS")) {
                        body = cursor.getString(cursor.getColumnIndex("sms_text_body"));
                    } else if (type.equalsIgnoreCase("MMS")) {
                        body = cursor.getString(cursor.getColumnIndex("mms_text_body"));
                    }

                    ShareCompat.IntentBuilder sharingbuilder = ShareCompat.IntentBuilder.from(getActivity())
                            .setChooserTitle("Share via:")
                            .setText(body)
                            .setType("text/plain").setSubject("From: " + fromphone);

                    startActivity(sharingbuilder.createChooserIntent());
                } else if (view.getTag() instanceof Conversation) {
                    Conversation contact = (Conversation) view.getTag();
                    String contactName = contact.getTitle();
                    // A contact is shared and copied with its first participant's number.
                    String contactPhone = contact.getParticipants().get(0).a();
                    ShareCompat.IntentBuilder
                            sharingbuilder = ShareCompat.IntentBuilder.from(getActivity())
                            .setChooserTitle("Share via:")
                            .setText(contactName + ": " + contactPhone)
                            .setType("text/plain");

                    startActivity(sharingbuilder.createChooserIntent());
                }

                bottomSheet.dismiss();
                break;
            case com.evvira.rnf.avatxt.R.id.copyText:
                if (view.getTag() instanceof android.database.Cursor) {

                    Cursor cursor = (Cursor) view.getTag();
                    String label = null;
                    String type = cursor.getString(cursor.getColumnIndex("message_type"));
                    String fromphone = cursor.getString(cursor.getColumnIndex("address"));

                    if (type.equalsIgnoreCase("SMS")) {
                        label = cursor.getString(cursor.getColumnIndex("sms_text_body"));
                    } else if (type.equalsIgnoreCase("MMS")) {
                        label = cursor.getString(cursor.getColumnIndex("mms_text_body"));
                    }

                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip is plain text.
                    ClipData clip = ClipData.newPlainText("label2", label);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), "Message Copied", Toast.LENGTH_SHORT).show();
                } else if (view.getTag() instanceof Conversation) {
                    Conversation contact = (Conversation) view.getTag();
                    String contactName = contact.getTitle();
                    String contactPhone = contact.getParticipants().get(0).a();
                    String label = "";
                    label = contactName + ": " + contactPhone;
                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label3", label);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), "Contact Copied", Toast.LENGTH_SHORT).show();
                }

                bottomSheet.dismiss();
                break;
            case com.evvira.rnf.avatxt.R.id.openGallery:
                // The picker's result returns to onActivityResult with galleryRequestCode. The
                // attachment panel is hidden at once, without animating.
                com.nguyenhoanglam.imagepicker.activity.a_2.a(this)
                        .a(true)
                        .a("Folder")
                        .b("Tap to select")
                        .a()
                        .b(10)
                        .a(galleryRequestCode);

                attachmentLayout.setVisibility(View.GONE);
                break;
            case com.evvira.rnf.avatxt.R.id.selectAudio:
                Intent audioIntent = new Intent();
                audioIntent.setType("audio/*");
                audioIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(audioIntent, audioRequestCode);

                attachmentLayout.setVisibility(View.GONE);
                break;
            case com.evvira.rnf.avatxt.R.id.cancelDelete:
                // Leaves selection mode and rebuilds the list.
                selectionLayout.setVisibility(View.GONE);
                contactAdapter.endSelection();
                setupContactList(contactList);
                break;
            case com.evvira.rnf.avatxt.R.id.deleteSelected:
                // The selection bar hides right away while the confirm dialog is still open. The
                // list is rebuilt only when the user answers Yes.
                final ArrayList<Conversation> contacts = contactAdapter.getSelectedContacts();

                deleteContacts(contacts);

                selectionLayout.setVisibility(View.GONE);

                break;
            case com.evvira.rnf.avatxt.R.id.cancelMMsAudio:
                // Restores the text editor and drops the clip, so it is not sent.
                messageContainer.removeAllViews();
                messageContainer.addView(messageText);
                attachmentBytes = null;
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, in left, top, right, bottom
        // order.
        final int DRAWABLE_RIGHT = 2;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A release within that drawable's width of the editor's right edge opens the system
            // insert-contact screen and consumes the event. Other touches fall through.
            if (motionEvent.getRawX() >= (recipientsEditor.getRight() - recipientsEditor.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Adds the contact passed in the arguments once the layout is ready
     */
    @Override
    public void onGlobalLayout() {
        // Runs on the first layout, when the views can take the contact passed in arguments.
        if (contactName != null) {
            addContactByName(contactName);
        }

        // The listener removes itself, so this runs once per view.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // A tapped suggestion becomes a chip with its number's whitespace removed, and its name
        // becomes the title.
        String name = contactSuggestionAdapter.getItem(index).getDisplayName();
        String number = contactSuggestionAdapter.getItem(index).getDestination();

        number = number.replaceAll("\\s+", "");
        recipientsEditor.submitItem(name, number);

        contactName = name;
        setActivityTitle(contactName);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The two lists share this handler and are told apart by view id. Returning true consumes
        // the press, so no click follows.
        switch (adapterView.getId()) {
            case com.evvira.rnf.avatxt.R.id.listView:
                //show bottomsheet dialog
                Cursor cursor = (Cursor) messageAdapter.getItem(i);

                // The three sheet buttons are tagged with the message's cursor, which onClick
                // reads.
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.delete).setTag(cursor);
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.share).setTag(cursor);
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.copyText).setTag(cursor);

                bottomSheet.show();
                break;
            case com.evvira.rnf.avatxt.R.id.contactListView:
                Conversation contact = contactAdapter.getContact(i);

                // For a contact, the buttons are tagged with its Conversation.
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.delete).setTag(contact);
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.share).setTag(contact);
                bottomSheet.findViewById(com.evvira.rnf.avatxt.R.id.copyText).setTag(contact);

                bottomSheet.show();

                break;
        }

        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

        // Both editors feed this callback. The message editor's text is the message body, and the
        // recipients editor's text is parsed as the recipient list.
        if (s == messageText.getText()) {
            messageBody = messageText.getText().toString();

            //set focus on the message compose edittext if the user has enabled keyboard
            if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true)) {
                messageText.setCursorVisible(true);
                messageText.requestFocus();
                messageText.setSelection(messageText.getText().length());
            }
        } else if (!editingRecipients) {
            recipients.clear();
            // The text is trimmed and split on commas. For example, "+1 555-0100, 0123 456"
            // becomes "+15550100" and "0123456". An empty editor gives one blank entry, and text
            // of only commas gives none, because split drops trailing empty strings.
            String[] items = s.toString().trim().split(",");
            recipients = new ArrayList<String>(Arrays.asList(items));

            for (int i = 0; i < recipients.size(); i++) {
                String uncleanedString = recipients.get(i);
                // Each raw entry is removed and re-inserted at the same index with everything but
                // digits and plus signs taken out.
                recipients.remove(uncleanedString);
                recipients.add(i, uncleanedString.replaceAll("[^0-9+]", ""));
            }

            // Exactly one non-blank recipient opens that conversation. A blank entry or several
            // recipients keep the contact list on screen, and several also show the send card.
            if (recipients.size() == 1) {
                if (!recipients.get(0).trim().equals(""))
                    showSingleContact();
                else if (recipients.get(0).trim().equals(""))
                    showContactList();
            } else if (recipients.size() > 1 || recipients.size() == 0) {
                showContactList();
                if (recipients.size() > 1) sendCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Host callback that receives the thread id found in showSingleContact, which may be null.
     */
    public interface DropdownContactSelectedListener {
        public void onContactSelected(String message);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the contact adapter's selected count. It reposts every 100 ms from initViews until
     * onDestroyView.
     */
    private Runnable updateCountRunnable = new Runnable() {
        @Override
        public void run() {
            selectedCountText.setText(contactAdapter.getSelectedCount() + " selected");
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Started when images are attached. Once the adapter is empty and there is no audio, it takes
     * two ticks to restore the editor: the first removes a leftover strip, and the next adds
     * messageText to the empty container.
     */
    private Runnable updateMmsRunnable = new Runnable() {
        @Override
        public void run() {
            //remove mms adapter, add the edit text

            if (mmsAdapter.getItemCount() == 0 && messageContainer.getChildCount() > 0 && messageContainer.getChildAt(0) != messageText &&
                    attachmentBytes == null) {
                messageContainer.removeAllViews();
            } else if (mmsAdapter.getItemCount() == 0 && messageContainer.getChildCount() == 0 && attachmentBytes == null) {
                messageContainer.addView(messageText);
            }

            // Reposts itself, so this check runs every 100 ms.
            handler.postDelayed(this, 100);
        }
    };


    /**
     * Stops the ripple if the dialog's views were found, then calls DialogUtils.dismissDialog.
     */
    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (rippleBackground != null)
                rippleBackground.stopRippleAnimation();

            DialogUtils.dismissDialog();
        }
    }


}
