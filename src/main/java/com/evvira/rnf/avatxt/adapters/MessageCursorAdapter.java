/*
 * Binds a cursor of SMS and MMS rows to a list, picking one of two bubble layouts from the row's
 * sms_type and mms_type values. Each row gets its text, image thumbnail, audio clip player and
 * timestamp. Taps on the text go through DoubleClickListener: a single tap hands the text to the
 * activity's translator to be spoken, and a double tap translates it and swaps the original and
 * translated views. One dialog, built in the constructor, is shared by speech and clip playback:
 * playerListener and showLoading/hideLoading update it, and dismissing it stops DialogUtils
 * playback. Selection mode shows per-row checkboxes whose ticks are kept by list position.
 */
package com.evvira.rnf.avatxt.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.evvira.rnf.avatxt.views.ImageOverlayView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.skyfishjy.library.RippleBackground;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MessageCursorAdapter extends SimpleCursorAdapter {

    /**
     * Overwritten on every getView call with the text of the row just bound, so it tracks the most
     * recently bound row rather than any particular message.
     */
    String lastMessageText = null;
    Context context;
    /**
     * The same object as context, cast in the constructor; used for the translator and the
     * voice-listening calls.
     */
    MainActivity activity;
    private TextView errorText;
    private WindowManager windowManager;
    private Dialog dialog;
    /**
     * Read once in the constructor, so the "Translate to" label set at bind time keeps the
     * language that was configured when the adapter was built.
     */
    private String language;

    // For RippleBackground component
    private ViewAnimator animator;
    private RippleBackground rippleBackground;

    // For SoundClip
    private Uri uri;
    private double currentPosition = 0.0;
    private double duration = 0.0;
    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();

    // For Thumbnails
    private int imageSize = 200;

    /**
     * When true, getView shows each row's checkbox; enableSelection sets it and clearSelection
     * resets it.
     */
    private boolean selectionMode = false;

    /**
     * Gets the row's Cursor object on each tick and loses it on each untick; its size is what
     * getSelectedCount reports.
     */
    private ArrayList<Cursor> selectedItems = new ArrayList<>();
    /**
     * Tick state keyed by list position, read back in getView so a recycled row shows the state of
     * the position it now displays.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();

    public MessageCursorAdapter(Context context, Uri uri, int template, Cursor c,
                                String[] from, int[] to, int flags, WindowManager windowManager) {
        super(context, template, c, from, to, flags);

        this.context = context;
        this.windowManager = windowManager;
        this.uri = uri;

        // The context must be a MainActivity; any other Context makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;

        language = AppSettings.getInstance(this.context).getLanguage();

        // dismissListener is already set here because field initializers run before the
        // constructor body, so the dialog gets a non-null listener.
        setupDialog();
    }

    /**
     * Width in pixels of the default display, read from its DisplayMetrics; setupDialog sizes the
     * dialog from it.
     */
    public static final int getScreenWidth(WindowManager wm) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    // Runs onSingleClick after a delay unless a second click arrives within 300 ms,
    // in which case onDoubleClick runs instead.
    public abstract class DoubleClickListener implements View.OnClickListener {
        /**
         * Holds only the most recently created Timer, which is the one a double click cancels.
         */
        private Timer timer = null;
        /**
         * Milliseconds before a pending single click fires; it is longer than the 300 ms
         * double-click window, so a second click inside that window always arrives while the
         * single click is still pending.
         */
        private int delay = 400;
        /**
         * Epoch milliseconds of the previous click; it starts at zero, so the first click always
         * counts as a single click.
         */
        long lastClickTime = 0;

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);

        public void scheduleSingleClick(View v) {
            // Created on the thread handling the click, so the posted Runnable runs back on that
            // thread and not on the Timer's background thread, where views cannot be touched.
            final Handler uiHandler = new Handler();
            final Runnable singleClick = new Runnable() {
                @Override
                public void run() {
                    onSingleClick(v);
                }
            };
            // A new Timer per click, cancelled by its task once fired so its thread ends. Only the
            // latest one is kept in timer, so handleDoubleClick can cancel only that one.
            final Timer clickTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(singleClick);
                    clickTimer.cancel();
                }
            };
            timer = clickTimer;
            timer.schedule(timerTask, delay);
        }

        public void handleDoubleClick(View v) {

            // cancel stops the pending single click from the first tap so it never posts, and
            // purge drops the cancelled task from the timer's queue.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            onDoubleClick(v);
        }

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // Example: taps at 0 and 250 ms give 250 < 300, so the second tap cancels the single
            // click due at 400 ms and runs onDoubleClick. Taps at 0 and 350 ms each schedule a
            // single click, and both fire. A third tap 250 ms after a double click counts as
            // another double click, because lastClickTime is updated on every tap.
            if (clickTime - lastClickTime < 300) {
                handleDoubleClick(v);
            } else {
                scheduleSingleClick(v);
            }
            lastClickTime = clickTime;
        }
    }

    /**
     * The play button keeps its row's MediaPlayer and clip path in its tags: a rebind to the same
     * clip keeps that player, a row recycled for another clip releases it and creates a new one.
     * The shared mediaPlayer field holds the last bound row's player; the play listener uses its
     * own row's.
     */
    private void setupAudio(final ImageButton play, final TextView timeText, Uri clipUri) {
        // Compares this bind's clip with the one stored on the button under the R.id.playbtn key.
        // On a row's first bind that tag is null, so equals is false and a player is created.
        if (!clipUri.equals(play.getTag(R.id.playbtn))) {
            // The plain tag holds the previous clip's player; releasing it frees its native
            // resources before it is replaced.
            if (play.getTag() != null) {
                ((MediaPlayer) play.getTag()).release();
            }
            play.setTag(MediaPlayer.create(context, clipUri));
            play.setTag(R.id.playbtn, clipUri);
        }
        mediaPlayer = (MediaPlayer) play.getTag();
        // Captured so the click listener keeps controlling this row's player even after later
        // binds overwrite mediaPlayer.
        final MediaPlayer rowPlayer = mediaPlayer;
        mediaPlayer.setVolume(100, 100);
        // Duration in milliseconds, which feeds the time label below.
        duration = mediaPlayer.getDuration();

        // Set on every bind, replacing any earlier listener. When the clip ends it resets the
        // icon, lets playerListener restore listening and dismiss the dialog, then rebinds all
        // rows.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setImageResource(R.mipmap.ic_play_btn);
                playerListener.onCompleted();
                notifyDataSetChanged();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the shared duration and position fields from the tapped row's own
                // player before toggling.
                duration = rowPlayer.getDuration();
                currentPosition = rowPlayer.getCurrentPosition();

                // A playing clip pauses and shows the play icon; otherwise DialogUtils starts it,
                // given playerListener for its callbacks, and the pause icon is shown.
                if (rowPlayer.isPlaying()) {
                    rowPlayer.pause();
                    play.setImageResource(R.mipmap.ic_play_btn);
                } else {
                    DialogUtils.startPlayback(rowPlayer, playerListener);
                    play.setImageResource(R.mipmap.ic_pause_btn);
                }
            }
        });

        // Splits the milliseconds into minutes and leftover seconds: 75000 ms gives 1 minute and
        // 75 - 60 = 15 seconds, shown as "01 : 15".
        timeText.setText(String.format("%02d : %02d",
                TimeUnit.MILLISECONDS.toMinutes((long) duration),
                TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                        TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes((long) duration))));
    }

    /**
     * Each of the three parts is VISIBLE when its value is non-null and GONE when it is null. The
     * eight branches cover every null/non-null combination, so exactly one matches.
     */
    private void updateVisibility(MessageViewHolder rowHolder, String messageText,
                                  String imageUri, String audioUri) {
        if (messageText != null && imageUri != null && audioUri != null) {
            rowHolder.messageText.setVisibility(View.VISIBLE);
            rowHolder.imageView.setVisibility(View.VISIBLE);
            rowHolder.audioContainer.setVisibility(View.VISIBLE);
        } else if (messageText == null && imageUri == null && audioUri == null) {
            rowHolder.messageText.setVisibility(View.GONE);
            rowHolder.imageView.setVisibility(View.GONE);
            rowHolder.audioContainer.setVisibility(View.GONE);
        } else if (messageText == null && imageUri != null && audioUri != null) {
            rowHolder.messageText.setVisibility(View.GONE);
            rowHolder.imageView.setVisibility(View.VISIBLE);
            rowHolder.audioContainer.setVisibility(View.VISIBLE);
        } else if (messageText != null && imageUri == null && audioUri != null) {
            rowHolder.messageText.setVisibility(View.VISIBLE);
            rowHolder.imageView.setVisibility(View.GONE);
            rowHolder.audioContainer.setVisibility(View.VISIBLE);
        } else if (messageText != null && imageUri != null && audioUri == null) {
            rowHolder.messageText.setVisibility(View.VISIBLE);
            rowHolder.imageView.setVisibility(View.VISIBLE);
            rowHolder.audioContainer.setVisibility(View.GONE);
        } else if (messageText == null && imageUri == null && audioUri != null) {
            rowHolder.messageText.setVisibility(View.GONE);
            rowHolder.imageView.setVisibility(View.GONE);
            rowHolder.audioContainer.setVisibility(View.VISIBLE);
        } else if (messageText == null && imageUri != null && audioUri == null) {
            rowHolder.messageText.setVisibility(View.GONE);
            rowHolder.imageView.setVisibility(View.VISIBLE);
            rowHolder.audioContainer.setVisibility(View.GONE);
        } else if (messageText != null && imageUri == null && audioUri == null) {
            rowHolder.messageText.setVisibility(View.VISIBLE);
            rowHolder.imageView.setVisibility(View.GONE);
            rowHolder.audioContainer.setVisibility(View.GONE);
        }
    }

    private void setupDialog() {
        // Sizes the dialog from the screen width: a 1080-pixel screen gives 540 wide and 600 tall
        // (1080 / 1.8).
        int screenWidth = getScreenWidth(windowManager);
        dialog = new Dialog(this.context);
        // requestFeature has to come before setContentView; Android throws if a window feature is
        // requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.view_alert_dialog);
        dialog.getWindow().setLayout((int) (screenWidth / 2.0), (int) (screenWidth / 1.8));

        // Looked up once and reused by showLoading, hideLoading and playerListener for every play.
        animator = (ViewAnimator) dialog.findViewById(R.id.animator);
        rippleBackground = (RippleBackground) dialog.findViewById(R.id.content);
        errorText = (TextView) dialog.findViewById(R.id.error);

        // Every dismiss, whichever path causes it, stops the ripple and calls
        // DialogUtils.stopPlayback.
        dialog.setOnDismissListener(dismissListener);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value, the file
     * path that getView wraps back into a Uri for the player.
     */
    public String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            // Runs on both return and exception, so the query cursor is closed whenever one was
            // obtained.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passes the text and the configured language code to translateAndSpeak with two callbacks:
     * the first hides the loading dialog, the second shows it. Each goes through runOnUiThread so
     * the dialog and listening calls happen on the UI thread, whichever thread runs the callback.
     */
    public void playAudio(String text) {
        try {
            activity.getTranslator().translateAndSpeak(text, AppSettings.getInstance(context).getLanguageCode(),
                    new Runnable() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                        }
                    }, new Runnable() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading();
                                }
                            });
                        }
                    });
        } catch (ExecutionException e) {
            // Failures are only logged.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses messageText's visibility as the state. GONE means the translation is showing, so the
     * view flips back to the original; otherwise the original is hidden and the given translation
     * shown. The language parameter shadows the field and only fills the label.
     */
    public void toggleTranslation(final String translation, final MessageViewHolder rowHolder,
                                  String language) {
        if (rowHolder.messageText.getVisibility() == View.GONE) {
            rowHolder.messageText.setVisibility(View.VISIBLE);
            rowHolder.translatedText.setVisibility(View.GONE);

            rowHolder.translateLabel.setText("Translate to " + language);
        } else {
            rowHolder.messageText.setVisibility(View.GONE);
            rowHolder.translatedText.setVisibility(View.VISIBLE);
            rowHolder.translatedText.setText(translation);

            rowHolder.translateLabel.setText("Translate to original language");
        }
    }

    /**
     * Always notifies, so every visible row rebinds and shows its checkbox; calling it again while
     * already selecting only triggers a refresh.
     */
    public void enableSelection() {
        if (!selectionMode) {
            selectionMode = true;
        }
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray.get returns false for any position never ticked.
     */
    public boolean isSelected(int position) {
        return checkedStates.get(position);
    }

    /**
     * Does not notify the adapter, so rows on screen keep their checkboxes and ticks until they
     * are next bound.
     */
    public void clearSelection() {
        if (selectionMode) {
            selectionMode = false;
        }

        selectedItems.clear();
        checkedStates.clear();
    }

    /**
     * Stops voice listening first, then shows the shared dialog with the download message and
     * animator child 1; hideLoading undoes this.
     */
    public void showLoading() {
        activity.stopListening();
        if (errorText != null) {
            errorText.setText("Downloading sound clip.");
        }

        if (animator != null) {
            animator.setDisplayedChild(1);
        }

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Restarts listening only if the activity had it on: an active voice session resumes, and an
     * inactive one is started. The dismiss below then runs dismissListener, which also stops
     * DialogUtils playback.
     */
    public void hideLoading() {
        if (activity.listening) {
            if (activity.voiceSession.isActive()) {
                activity.resumeListening();
            } else if (!activity.voiceSession.isActive()) {
                activity.startListening();
            }
        }

        dialog.dismiss();

        if (rippleBackground != null) {
            rippleBackground.stopRippleAnimation();
        }
    }

    /**
     * Type 0 when either mms_type or sms_type equals 1, otherwise type 1; getView picks its layout
     * from this value.
     */
    @Override
    public int getItemViewType(int position) {
        final Cursor cursor = (Cursor) getItem(position);

        int sms_type = cursor.getInt(cursor.getColumnIndex("sms_type"));
        int mms_type = cursor.getInt(cursor.getColumnIndex("mms_type"));

        if (mms_type == 1 || sms_type == 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // With two types the ListView recycles a row only into a row of the same type, so the
        // holder and layout taken from a recycled view always match.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Read on every bind but applied only when a new row is inflated, so recycled rows keep
        // the theme they were built with.
        boolean isDarkTheme = AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        // Each stays null unless the message type fills it, and null makes updateVisibility hide
        // that part; SMS rows never set imageUri or audioUri.
        String messageText = null, imageUri = null, audioUri = null;
        // Stays -1 when message_type is neither MMS nor SMS.
        long timestamp = -1;

        final Cursor cursor = (Cursor) getItem(position);

        cursor.getInt(cursor.getColumnIndex("_id"));
        String messageType = cursor.getString(cursor.getColumnIndex("message_type"));

        // A switch on a String throws NullPointerException when the value is null, so every row
        // needs a message_type.
        switch (messageType) {
            case "MMS":
                messageText = cursor.getString(cursor.getColumnIndex("mms_text_body"));
                timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                imageUri = cursor.getString(cursor.getColumnIndex("mms_image_uri"));
                audioUri = cursor.getString(cursor.getColumnIndex("mms_audio_uri"));
                break;
            case "SMS":
                messageText = cursor.getString(cursor.getColumnIndex("sms_text_body"));
                timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                break;
        }

        // Use the overridden method implemented above
        int messageSource = getItemViewType(position);

        final MessageViewHolder rowHolder;

        // A new row inflates the layout for its type, caches its views in a holder kept as the
        // view's tag, and applies theme colours; a recycled row just takes the holder back.
        if (convertView == null) {

            rowHolder = new MessageViewHolder();

            switch (messageSource) {
                case 0:
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.test_view_message_details_list_item, parent, false);

                    rowHolder.bubble = (LinearLayout) convertView.findViewById(R.id.messageBubble);

                    rowHolder.messageText = (TextView) convertView.findViewById(R.id.openentMsg);
                    rowHolder.translatedText = (TextView) convertView.findViewById(R.id.translatedopenentMsg);
                    rowHolder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.mmsImage);

                    rowHolder.audioContainer = (RelativeLayout) convertView.findViewById(R.id.audioContainer);
                    rowHolder.playButton = (ImageButton) convertView.findViewById(R.id.playbtn);

                    rowHolder.translateButton = (ImageView) convertView.findViewById(R.id.btnTranslate);

                    // Only the type-0 layout attaches the holder to the translate button.
                    rowHolder.translateButton.setTag(rowHolder);

                    rowHolder.translateLabel = (TextView) convertView.findViewById(R.id.transaltemessageText);
                    rowHolder.finalTimeText = (TextView) convertView.findViewById(R.id.finalTime);

                    rowHolder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                    rowHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    if (isDarkTheme) {
                        // Set the background
                        rowHolder.bubble.setBackground(context.getResources()
                                .getDrawable(R.drawable.inbox_dark_theme_item_background));

                        // Set the link color
                        rowHolder.messageText.setLinkTextColor(Color.CYAN);

                        // Set the text colors of the message and its audio duration
                        rowHolder.messageText.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_dark_text)));
                        rowHolder.finalTimeText.setTextColor(Color.parseColor(context.getString(R.string.light_gray_text)));
                    } else {
                        // In the light theme this layout sets its bubble background here, while
                        // the type-1 layout keeps the background from its XML.
                        rowHolder.bubble.setBackground(context.getResources()
                                .getDrawable(R.drawable.view_message_details_background));
                    }

                    break;
                case 1:
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.test_view_openent_layout_list_item, parent, false);

                    rowHolder.bubble = (LinearLayout) convertView.findViewById(R.id.messageBubble);
                    rowHolder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.mmsImage);

                    rowHolder.messageText = (TextView) convertView.findViewById(R.id.openentMsg);
                    rowHolder.translatedText = (TextView) convertView.findViewById(R.id.translatedopenentMsg);

                    rowHolder.timeText = (TextView) convertView.findViewById(R.id.tvTime);

                    rowHolder.audioContainer = (RelativeLayout) convertView.findViewById(R.id.audioContainer);
                    rowHolder.playButton = (ImageButton) convertView.findViewById(R.id.playbtn);

                    rowHolder.translateButton = (ImageView) convertView.findViewById(R.id.btnTranslate);
                    rowHolder.translateLabel = (TextView) convertView.findViewById(R.id.transaltemessageText);
                    rowHolder.finalTimeText = (TextView) convertView.findViewById(R.id.finalTime);
                    rowHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    if (isDarkTheme) {
                        // Set the background
                        rowHolder.bubble.setBackground(context.getResources()
                                .getDrawable(R.drawable.sent_dark_theme_item_background_dark));

                        // Set the link color
                        rowHolder.messageText.setLinkTextColor(Color.CYAN);

                        // Set the text colors of the message and its audio duration
                        rowHolder.messageText.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
                        rowHolder.finalTimeText.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
                    }

                    break;
            }

            convertView.setTag(rowHolder);

        } else {
            rowHolder = (MessageViewHolder) convertView.getTag();
        }

        // The audio path is resolved on every bind of an audio row, including rebinds of recycled
        // rows; setupAudio makes a new MediaPlayer only when the row's clip changed.
        if (audioUri != null) {
            // getFilePath turns the content URI into a file path, which Uri.parse wraps for
            // MediaPlayer.create.
            setupAudio(
                    rowHolder.playButton,
                    rowHolder.finalTimeText,
                    Uri.parse(getFilePath(context, Uri.parse(audioUri))));
        }

        // Must run before the checks below, which read the visibility it sets. A translation
        // shown by a double tap is hidden again, so a recycled row starts with its original text.
        updateVisibility(rowHolder, messageText, imageUri, audioUri);
        rowHolder.translatedText.setVisibility(View.GONE);

        // Only visible text is written, so a hidden messageText keeps whatever text the recycled
        // row had.
        if (rowHolder.messageText.getVisibility() == View.VISIBLE) {
            rowHolder.messageText.setText(messageText != null ? messageText : "");

            // Reset
            rowHolder.translateLabel.setText("Translate to " + language);
        }

        // The thumbnail is loaded and scaled to imageSize (200) on the calling thread at every
        // bind.
        if (rowHolder.imageView.getVisibility() == View.VISIBLE && imageUri != null) {
            Bitmap originalBitmap = ContactHelper.loadBitmap(context, imageUri);
            Bitmap resizedBitmap = ContactHelper.scaleBitmap(originalBitmap, imageSize);

            rowHolder.imageView.setImageBitmap(resizedBitmap);
        }

        // A one-entry list built fresh per bind, so the listener below opens this row's image; it
        // holds null when the message has no image.
        final ArrayList<String> imageUris = new ArrayList<>();
        imageUris.add(imageUri);

        // Setup the on-click for thumbnail viewer
        rowHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new overlay tied to this row's image view is built on each tap.
                ImageOverlayView mmsOverlay = new ImageOverlayView(context, rowHolder.imageView);

                new ImageViewer.Builder<>(context, imageUris)
                        .a(0)
                        .setOverlayView(mmsOverlay)
                        .b();
            }
        });

        // Day, short month, year and 12-hour time with an AM/PM marker; Locale.US keeps month
        // names and marker in English whatever the device language.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
        final String dateString = sdf.format(new Date(timestamp));

        rowHolder.timeText.setText(dateString);

        // Linkify.ALL with LinkMovementMethod makes web, email, phone and map text tappable links.
        rowHolder.messageText.setAutoLinkMask(Linkify.ALL);
        rowHolder.messageText.setLinksClickable(true);
        rowHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

        lastMessageText = rowHolder.messageText.getText().toString();

        // Anonymous listeners can capture only effectively final locals, and messageText is
        // reassigned in the switch above, hence this copy.
        final String finalMessageText = messageText;
        // Looked up on the row root rather than through the holder; each bind replaces the
        // listener, so a recycled row speaks and translates its current message.
        convertView.findViewById(R.id.openentMsg).setOnClickListener(
                new DoubleClickListener() {
                    @Override public void onSingleClick(View v) {
                        playAudio(finalMessageText);
                    }

                    @Override public void onDoubleClick(View v) {
                        try {
                            // Reads the language code when the tap happens, so a setting changed
                            // after binding is used.
                            String translatedText = activity.getTranslator()
                                    .translateText(
                                            finalMessageText,
                                            AppSettings.getInstance(context).getLanguageCode()
                                    );

                            // Passes the current language name, which can differ from the label
                            // set at bind time from the language field.
                            toggleTranslation(
                                    translatedText,
                                    rowHolder,
                                    AppSettings.getInstance(context).getLanguage());
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Same tap handling on the translated view, so the translation can be toggled back from
        // it; a single tap there still speaks the original text.
        convertView.findViewById(R.id.translatedopenentMsg).setOnClickListener(
                new DoubleClickListener() {
                    @Override public void onSingleClick(View v) {
                        playAudio(finalMessageText);
                    }

                    @Override public void onDoubleClick(View v) {
                        try {
                            String translatedText = activity.getTranslator()
                                    .translateText(finalMessageText,
                                            AppSettings.getInstance(context).getLanguageCode());

                            toggleTranslation(
                                    translatedText,
                                    rowHolder,
                                    AppSettings.getInstance(context).getLanguage());
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Speaks the message text at once, with no single-click delay.
        convertView.findViewById(R.id.btnSound).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        playAudio(finalMessageText);
                    }
                });

        if (selectionMode) {
            rowHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            rowHolder.checkBox.setVisibility(View.GONE);
        }

        // Restores this position's tick, since the recycled CheckBox may still show another row's
        // state.
        rowHolder.checkBox.setChecked(checkedStates.get(position));
        // Replaced on each bind, so it records clicks against the position and cursor of the row
        // now shown.
        rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (rowHolder.checkBox.isChecked()) {
                    selectedItems.add(cursor);
                    checkedStates.put(position, true);
                } else {
                    selectedItems.remove(cursor);
                    checkedStates.put(position, false);
                }
            }
        });

        return convertView;
    }

    /**
     * Initialized before the constructor body runs, so setupDialog can register it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface dialog) {
            if (rippleBackground != null) {
                rippleBackground.stopRippleAnimation();
            }

            DialogUtils.stopPlayback();
        }
    };

    /**
     * Callbacks given to DialogUtils.startPlayback and called from setupAudio's completion
     * listener. They update the shared dialog's message, animator child and ripple, and restore
     * listening when playback ends.
     */
    private DialogUtils.AudioPlayerListener playerListener = new DialogUtils.AudioPlayerListener() {
        @Override public void onDownloadStarted() {
            // Stops listening before the dialog appears, as showLoading does, but shows animator
            // child 0 instead of 1.
            activity.stopListening();

            if (errorText != null) {
                errorText.setText("Downloading sound clip.");
            }

            if (animator != null) {
                animator.setDisplayedChild(0);
            }

            if (dialog != null) {
                dialog.show();
            }
        }

        @Override public void onPrepared() {
            if (errorText != null) {
                errorText.setText("Sound clip ready to play.");
            }
        }

        @Override public void onPlaybackStarted() {
            if (errorText != null) {
                errorText.setText("Playing sound clip.");
            }

            if (animator != null) {
                animator.setDisplayedChild(1);
            }

            if (rippleBackground != null) {
                rippleBackground.startRippleAnimation();
            }
        }

        @Override public void onPlaybackResumed() {
            if (errorText != null) {
                errorText.setText("Playing sound clip.");
            }

            if (animator != null) {
                animator.setDisplayedChild(1);
            }

            if (rippleBackground != null) {
                rippleBackground.startRippleAnimation();
            }
        }

        // Dismissing here also runs dismissListener, so playback is stopped before the toast
        // appears.
        @Override public void onError() {
            dialog.dismiss();

            Toast.makeText(context,
                    "Unable to play audio. Either you are not connected to internet " +
                            "or the language is not supported.", Toast.LENGTH_SHORT).show();
        }

        // Same steps as hideLoading: restart listening if it was on, then dismiss, which stops
        // playback through dismissListener.
        @Override public void onCompleted() {
            if (activity.listening) {
                if (activity.voiceSession.isActive()) {
                    activity.resumeListening();
                } else if (!activity.voiceSession.isActive()) {
                    activity.startListening();
                }
            }

            dialog.dismiss();

            if (rippleBackground != null) {
                rippleBackground.stopRippleAnimation();
            }
        }
    };

    /**
     * Per-row cache of looked-up views, kept in the row view's tag so a recycled row skips
     * findViewById.
     */
    class MessageViewHolder {
        private LinearLayout bubble;
        private TextView messageText;
        private TextView translatedText;
        private TextView translateLabel;
        private TextView timeText;

        private TextView finalTimeText;

        private SimpleDraweeView imageView;
        private RelativeLayout audioContainer;
        private CheckBox checkBox;

        private ImageButton playButton;
        private ImageView translateButton;

        private MessageViewHolder() {
        }
    }
}
