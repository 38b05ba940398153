/*
 * Hosts every screen in one container behind a navigation drawer, keeps a speech recognizer
 * listening in the foreground, and turns recognized speech into either translator input or "Ava"
 * voice commands. Speech flows from recognitionListener.onResults through onSpeechRecognized to
 * executeCommand and VoiceCommands, and then listening resumes. The listening flag, voiceSession
 * and the single speechRecognizer are shared by every listening method. Text-to-speech cancels
 * recognition through prepareToSpeak, and the utterance's onDone restarts it. Other screens reach
 * this activity through the listener interfaces it implements, for navigation, theme, Ava,
 * translator and purchase checks.
 */
package com.evvira.rnf.avatxt.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.billing.Product;
import com.evvira.rnf.avatxt.fragments.AboutFragment;
import com.evvira.rnf.avatxt.fragments.BaseFragment;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;
import com.evvira.rnf.avatxt.fragments.ContactFragment;
import com.evvira.rnf.avatxt.fragments.EditorFragment;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.MessageDetailFragment;
import com.evvira.rnf.avatxt.fragments.PrivacyFragment;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.fragments.TranslatorFragment;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.SpeechHelper;
import com.evvira.rnf.avatxt.utils.TtsSpeaker;
import com.evvira.rnf.avatxt.utils.VoiceCommands;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

import store.StoreBilling;

/**
 * The app's hub: hosts every screen in R.id.container behind a navigation drawer, listens for
 * speech and runs "Ava" voice commands, and answers the purchase checks of the other screens.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnNumberSelectedListener,
        HomeFragment.OnConversationSelectedListener, HomeFragment.OnMessageDeletedListener,
        MessageDetailFragment.OnMessageSentListener, ComposeFragment.DropdownContactSelectedListener,
        SettingsFragment.OnThemeSelectedListener, SettingsFragment.OnAvaActivatedListener,
        TranslatorFragment.TranslationToggleListener, TranslatorFragment.SpeechStopListener,
        TranslatorFragment.LanguageSelectListener, TranslatorFragment.TranslationResetListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preferences key under which the Ava on/off choice is stored; onCreate reads it with a
     * default of true, and setAvaActive writes it.
     */
    private static final String AVA_ACTIVATE = "com.evvira.rnf.avatxt.AVA_ACTIVATE";
    /**
     * Store ids that getProducts looks up, one Product per id, in this order.
     */
    private static final String[] PRODUCT_IDS = {"closed_ads",
            "unlock_full_upgrade_speech_and_translator", "activate_ava_voice_command_everything."};

    public static int lastCommand = 0;

    /**
     * True from the first startListening on, and set false only in onDestroy; cancelling in
     * stopListening leaves it true, so a finished utterance or a recognizer result still restarts
     * listening.
     */
    public boolean listening = false;
    /**
     * When false, onSpeechRecognized drops every command except "ava enable ava", so the
     * recognizer keeps running but does nothing else.
     */
    public boolean voiceCommandsEnabled = true;
    /**
     * True only while executeCommand runs an action that starts with "mute ", and reset to false
     * when it returns.
     */
    public boolean errorsMuted = false;
    public VoiceSession voiceSession = new VoiceSession();
    /**
     * Other code can reach reset through this reference without holding the activity's own type.
     */
    public TranslatorFragment.TranslationResetListener voiceInput = this;
    public SpeechRecognizer speechRecognizer;
    public SpeechHelper speechOutput;

    private TtsSpeaker translator;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private DrawerController drawerController;
    private boolean translationEnabled = false;
    /**
     * Language tag passed as EXTRA_LANGUAGE on each new recognition; while null, the recognizer's
     * default language applies.
     */
    private String listenLanguage;

    /**
     * One listening session: active from startListening until the recognizer gives up.
     */
    public static class VoiceSession {
        /**
         * Written only by the outer activity: set by startListening, cleared by the recognizer's
         * onError, and read by onResults to decide whether to listen again.
         */
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Shows or hides the drawer's toolbar icon and locks the drawer while it is hidden.
     */
    public class DrawerController {
        private final ActionBarDrawerToggle toggle;

        DrawerController(ActionBarDrawerToggle toggle) {
            this.toggle = toggle;
        }

        /**
         * Makes the hamburger icon show and lets the drawer be swiped open again.
         */
        public void showDrawerIcon() {
            toggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        /**
         * With the indicator off, the toggle shows the up arrow set in onCreate, and the drawer is
         * locked shut so it can't be swiped open either.
         */
        public void hideDrawerIcon() {
            toggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreate() runs onCreate again in the same process, and this check keeps Fresco from
        // being initialized a second time.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getApplicationContext());
        }
        setContentView(R.layout.activity_main);
        initToolbar();
        // Set once through the action bar, so the window title no longer replaces the screen titles.
        getSupportActionBar().setTitle(R.string.app_name);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Brings the toggle icon in line with the drawer's current open or closed state.
        toggle.syncState();
        // Where the drawer icon is hidden (a conversation), the toolbar shows an up arrow that goes back.
        DrawerArrowDrawable upArrow = new DrawerArrowDrawable(toolbar.getContext());
        // Progress 1 draws the drawable fully as an arrow instead of the three-bar icon.
        upArrow.setProgress(1f);
        toggle.setHomeAsUpIndicator(upArrow);
        // Used only while the drawer indicator is disabled; the arrow then acts like the back key,
        // so a conversation returns home.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawerController = new DrawerController(toggle);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        translator = new TtsSpeaker(this);
        speechOutput = new SpeechHelper(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                speechOutput.handleInitResult(MainActivity.this, status);
            }
        });
        speechOutput.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Utterance callbacks come on a text-to-speech thread, and SpeechRecognizer must
                // be driven from the main thread, so the restart is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listening) {
                            resumeListening();
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        // Default true: a fresh install starts with Ava commands on.
        voiceCommandsEnabled = AppSettings.getInstance(this).getPreferences().getBoolean(AVA_ACTIVATE, true);

        // On a recreate (theme change, rotation) the fragment manager restores the screen that was
        // showing, so the start screen is chosen only on the first creation.
        if (savedInstanceState == null) {
            showStartScreen(getIntent());
        }
    }

    /**
     * A shared text or image opens the compose screen, a notification's thread opens that
     * conversation, and anything else opens the home screen.
     */
    private void showStartScreen(Intent intent) {
        Bundle args = new Bundle();
        // Either extra alone is enough; both are copied across, and a missing one is stored as
        // null.
        if (intent.getStringExtra("copiedText") != null || intent.getStringExtra("sharedImageUriAvatxt") != null) {
            args.putString("textCopied", intent.getStringExtra("copiedText"));
            args.putString("sharedImageUriAvatxt", intent.getStringExtra("sharedImageUriAvatxt"));
            ComposeFragment compose = new ComposeFragment();
            compose.setArguments(args);
            showFragment(R.id.container, compose, false);
            selectNavigationItem(R.id.contacts);
        } else if (intent.getStringExtra("ThreadId") != null) {
            // The thread's messages start loading before the conversation screen is shown, because
            // onConversationSelected itself loads nothing.
            ContactHelper.loadConversation(this, intent.getStringExtra("ThreadId"));
            onConversationSelected(intent.getStringExtra("ThreadId"),
                    intent.getStringArrayListExtra("Address"), intent.getStringArrayListExtra("phoneno"));
        } else {
            showFragment(R.id.container, new HomeFragment(), false);
            selectNavigationItem(R.id.home);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground and paired with the unregister in onPause; an
        // SMS that arrives while paused doesn't reload anything.
        registerReceiver(smsReceivedReceiver, new IntentFilter("SmsMessage.intent.MAIN"));
        // also while Ava is off, which only "ava enable ava" turns back on
        startListening();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(smsReceivedReceiver);
        // Cancels recognition without releasing the recognizer, and onResume's startListening
        // reuses it.
        stopListening();
        super.onPause();
    }

    /**
     * ReceiveSMSNotification's broadcast after each received SMS: an open conversation shows it.
     */
    private final BroadcastReceiver smsReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadConversation();
        }
    };

    /**
     * Copies the open conversation's messages afresh (ThreadService), so its list shows the latest.
     */
    private void reloadConversation() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof MessageDetailFragment) {
            ContactHelper.loadConversation(this, current.getArguments().getString("ThreadId"));
        }
    }

    @Override
    protected void onDestroy() {
        listening = false; // a speech still finishing must not start a recognizer for this gone activity
        if (speechRecognizer != null) {
            // Releases the recognizer; it is nulled so that no later call reaches the destroyed
            // instance.
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        translator.close();
        speechOutput.shutdownEngine();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and, from a conversation, goes to a new home screen
        // instead of the previous screen; anything else gets the default back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment) {
            showFragment(R.id.container, new HomeFragment(), true);
            selectNavigationItem(R.id.home);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        BaseFragment frag;
        // The default case covers R.id.home and any id not listed, so an unknown item falls back
        // to the home screen.
        switch (item.getItemId()) {
            case R.id.contacts:
                frag = new ComposeFragment();
                break;
            case R.id.wordPad:
                frag = new WordPadFragment();
                break;
            case R.id.notes:
                frag = new EditorFragment();
                break;
            case R.id.translator:
                frag = new TranslatorFragment();
                break;
            case R.id.settings:
                frag = new SettingsFragment();
                break;
            case R.id.contactus:
                frag = new ContactFragment();
                break;
            case R.id.privacy:
                frag = new PrivacyFragment();
                break;
            case R.id.about:
                frag = new AboutFragment();
                break;
            default:
                frag = new HomeFragment();
                break;
        }
        showFragment(R.id.container, frag, true);
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true has the navigation view show the tapped item as checked.
        return true;
    }

    public void selectNavigationItem(int id) {
        navigationView.setCheckedItem(id);
    }

    public DrawerController getDrawerController() {
        return drawerController;
    }

    public TtsSpeaker getTranslator() {
        return translator;
    }

    public void openNote(String path) {
        WordPadFragment wordPad = new WordPadFragment();
        Bundle args = new Bundle();
        args.putString("savedfilepath", path);
        wordPad.setArguments(args);
        showFragment(R.id.container, wordPad, true);
        selectNavigationItem(R.id.wordPad);
    }

    /**
     * Shows a showing settings screen afresh, so it reads the preferences again (a re-attached one
     * would restore its old switch and spinner states and store them back).
     */
    public void refreshSettings() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment) {
            // A new instance rather than a re-attached one, and commitAllowingStateLoss, so the
            // refresh doesn't throw when it runs after the activity's state was saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commitAllowingStateLoss();
        }
    }

    // Purchases: every check goes through the store.

    public boolean isPurchased(String sku) {
        return StoreBilling.isPurchased(sku);
    }

    public void purchase(String sku) {
        // Only a false result from the store is reported; success shows nothing here.
        if (!StoreBilling.purchase(this, sku)) {
            Toast.makeText(this, "The purchase was not completed", Toast.LENGTH_SHORT).show();
        }
    }

    public ArrayList<Product> getProducts() {
        ArrayList<Product> products = new ArrayList<>();
        for (String id : PRODUCT_IDS) {
            String[] listing = StoreBilling.getListing(id);
            // Passes the first four listing entries through in order; the sixth argument is true
            // exactly when the third entry is present, and the last is always false.
            products.add(new Product(id, listing[0], listing[1], listing[2], listing[3], listing[2] != null, false));
        }
        return products;
    }

    // Screens the other screens ask for.

    @Override
    public void onNumberSelected(String number) {
        // Opens compose with the picked number as its display name, highlighting the contacts
        // item.
        ComposeFragment compose = new ComposeFragment();
        Bundle args = new Bundle();
        args.putString("displayName", number);
        compose.setArguments(args);
        showFragment(R.id.container, compose, true);
        selectNavigationItem(R.id.contacts);
    }

    @Override
    public void onConversationSelected(String threadId, ArrayList<String> names, ArrayList<String> nums) {
        // The home list has already started loading the thread (ContactHelper.loadConversation).
        MessageDetailFragment detail = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putString("ThreadId", threadId);
        args.putStringArrayList("Address", names);
        args.putStringArrayList("phoneno", nums);
        detail.setArguments(args);
        showFragment(R.id.container, detail, true);
    }

    @Override
    public void onMessageDeleted(boolean deleted) {
        // A false result leaves the current screen in place.
        if (deleted) {
            showFragment(R.id.container, new HomeFragment(), false);
        }
    }

    @Override
    public void onMessageSent() {
        // setPackage keeps this broadcast inside the app; the open conversation is then reloaded
        // so the sent message shows.
        sendBroadcast(new Intent("com.evvira.rnf.avatxt.SEND_MESSAGE").setPackage(getPackageName()));
        reloadConversation();
    }

    @Override
    public void onContactSelected(String threadId) {
        ContactHelper.loadConversation(this, threadId);
    }

    // Theme and Ava.

    @Override
    public void setDarkTheme(boolean isDarkThemeSelected) {
        // The flag is not used here: recreate() builds the activity again from onCreate, where the
        // stored theme choice can take effect.
        applyTheme();
    }

    public void applyTheme() {
        recreate();
    }

    /**
     * While Ava is off, listening goes on for "ava enable ava" alone.
     */
    @Override
    public void setAvaActivated(boolean activated) {
        // Turning Ava off doesn't stop listening, so "ava enable ava" can still be heard;
        // onSpeechRecognized does the gating.
        voiceCommandsEnabled = activated;
        if (activated) {
            startListening();
        }
    }

    public void setAvaActive(boolean active) {
        // commit() writes at once, before refreshSettings rebuilds the settings screen, so the new
        // screen reads the value just stored.
        AppSettings.getInstance(this).getPreferences().edit().putBoolean(AVA_ACTIVATE, active).commit();
        setAvaActivated(active);
        refreshSettings();
    }

    // Translator.

    @Override
    public void setTranslationEnabled(boolean enabled) {
        translationEnabled = enabled;
        // Side -1 is the translation language and side 1 the app language: with translation on,
        // recognition listens in the translation language, otherwise in the app language.
        listenLanguage = languageCode(enabled ? -1 : 1);
        if (listening) {
            reset();
        }
    }

    @Override
    public void onLanguageSelected(String languageCode) {
        listenLanguage = languageCode;
        if (listening) {
            reset();
        }
    }

    public void onLanguageChanged(int side) {
        // Applies only when the changed side is the one being listened in, for example side -1
        // with translation on (true == true), or side 1 with it off; other changes are ignored.
        if ((side == -1) == translationEnabled) {
            onLanguageSelected(languageCode(side));
        }
    }

    private String languageCode(int side) {
        String code = side == -1 ? AppSettings.getInstance(this).getTranslationLanguageCode()
                : AppSettings.getInstance(this).getLanguageCode();
        // Keeps only the first five characters of the stored code, and a null code stays null so
        // resumeListening leaves the language unset.
        return code == null ? null : code.substring(0, 5);
    }

    @Override
    public void stop() {
        speechOutput.stop();
        // Listening is cancelled but the listening flag stays true.
        translator.close();
        stopListening();
    }

    /**
     * Voice input reset: drops what the recognizer heard so far and listens afresh.
     */
    @Override
    public void reset() {
        if (speechRecognizer != null) {
            // Cancel drops the current recognition, and the restart below then uses whatever
            // listenLanguage holds now.
            speechRecognizer.cancel();
        }
        if (listening) {
            resumeListening();
        }
    }

    // Listening.

    public void startListening() {
        listening = true;
        voiceSession.active = true;
        // One recognizer per activity: created on first use, then reused across pauses and
        // restarts until onDestroy.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(recognitionListener);
        }
        resumeListening();
    }

    public void resumeListening() {
        // Without a recognizer, startListening creates one and calls back here; the second pass
        // finds it set, so the two calls don't loop.
        if (speechRecognizer == null) {
            startListening();
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model for open dictation rather than short web-search phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (listenLanguage != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, listenLanguage);
        }
        speechRecognizer.startListening(intent);
    }

    public void stopListening() {
        // cancel leaves both the recognizer and the listening flag in place, so a later
        // resumeListening or utterance end can start again.
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
    }

    public void prepareToSpeak() {
        stopListening();
    }

    /**
     * Drops the rest of what was heard, so the error that follows is not taken as speech.
     */
    public void onUnknownCommand() {
        stopListening();
    }

    /**
     * Recognized speech goes to the translator while it shows, otherwise to the voice commands.
     */
    private void onSpeechRecognized(String text) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof TranslatorFragment) {
            ((TranslatorFragment) current).showResult(text, true);
            return;
        }
        // A limit of 3 keeps everything after the second word in one target; "Ava type hello there
        // friend" gives action "type" and target "hello there friend".
        String[] words = text.split(" ", 3);
        String action = words.length > 1 ? words[1].toLowerCase() : "";
        String target = words.length > 2 ? words[2] : "";
        // The first word must be "ava" in any case; with commands off, only action "enable" with
        // target "ava" gets through. Plain "Ava" alone gives action "" and reaches the
        // unknown-command branch.
        if (isCommand(words[0].toLowerCase()) && (voiceCommandsEnabled || (action.equals("enable") && target.equalsIgnoreCase("ava")))) {
            executeCommand(action, target);
        }
    }

    public boolean isCommand(String keyword) {
        return "ava".equals(keyword);
    }

    /**
     * Runs "Ava action target". An action starting with "mute" runs without the spoken error.
     */
    public void executeCommand(String action, String target) {
        // The space is part of the prefix, so "mute go" is muted but a lone "mute" is not.
        errorsMuted = action.startsWith("mute ");
        // Strips the five characters of "mute "; "mute search cats" runs "search cats" with errors
        // muted.
        String verb = errorsMuted ? action.substring(5) : action;
        // Only "type" uses these: "hello there friend" gives "hello", "there" and "friend", and
        // the missing ones are passed as null.
        String[] words = target.split(" ", 3);
        switch (verb) {
            case "navigate":
            case "go":
                VoiceCommands.navigateTo(this, target);
                break;
            case "type":
                VoiceCommands.typeText(this, words[0], words.length > 1 ? words[1] : null, words.length > 2 ? words[2] : null);
                break;
            case "search":
                VoiceCommands.handleSearch(this, target);
                break;
            case "disable":
                if (target.equalsIgnoreCase("ava")) {
                    VoiceCommands.disableAva(this);
                } else {
                    VoiceCommands.disableKeyboard(this, target);
                }
                break;
            case "enable":
                if (target.equalsIgnoreCase("ava")) {
                    VoiceCommands.enableAva(this);
                } else {
                    VoiceCommands.enableKeyboard(this, target);
                }
                break;
            case "turn":
                VoiceCommands.toggleSetting(this, target);
                break;
            case "open":
                VoiceCommands.navigateTranslator(this, target);
                break;
            case "close":
                VoiceCommands.closeTranslator(this, target);
                break;
            case "save":
                VoiceCommands.saveMemo(this, target);
                break;
            case "change":
                // The prefix test ignores case, but the substring is taken from the original
                // target, so "Translator to French" passes "French".
                if (target.toLowerCase().startsWith("translator to ")) {
                    // 14 is the length of "translator to ", so only the language name that follows
                    // is passed on.
                    VoiceCommands.changeTranslatorLanguage(this, target.substring(14));
                } else {
                    VoiceCommands.changeLanguage(this, target);
                }
                break;
            case "call":
                VoiceCommands.callContact(this, target);
                break;
            case "text":
                VoiceCommands.showContactFragment(this, target);
                break;
            case "back":
                VoiceCommands.returnToWordPad(this);
                break;
            default:
                // Recognition is cancelled before the error is reported.
                onUnknownCommand();
                VoiceCommands.reportVoiceError(this);
                break;
        }
        // Cleared after every command, so only the command that asked for muting runs without the
        // spoken error.
        errorsMuted = false;
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // Any error ends the session, so onResults won't resume on its own until
            // startListening sets it active again.
            voiceSession.active = false;
            // Only "nothing matched" and "silence timed out" restart listening, which begins a new
            // session; other errors leave the recognizer idle until the next startListening, for
            // example from onResume.
            if (listening && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                startListening();
            }
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // The first entry is the recognizer's most likely reading; an empty or missing list is
            // skipped but listening still resumes.
            if (heard != null && !heard.isEmpty()) {
                onSpeechRecognized(heard.get(0));
            }
            // Resumes only while the session is still active, so a session ended by onError isn't
            // restarted from here.
            if (listening && voiceSession.isActive()) {
                resumeListening();
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
