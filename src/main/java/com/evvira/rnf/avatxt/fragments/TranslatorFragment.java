/*
 * A two-panel speech translator screen: one panel holds text in the user's default language and
 * the other holds text in the chosen translation language, and each side has a list that can be
 * toggled open for picking its language. Recognized speech arrives through showResult, which picks
 * the direction from translateFromDefault and hands off to displayResult. displayResult writes the
 * text into its panel, may divert an English phrase to a voice command, and otherwise calls
 * tryTranslate to fill the opposite panel and translateInBackground to speak the result. When
 * speaking finishes, updateTranslationState and switchLanguageSide flip the listening side through
 * the host, which must implement the four nested listener interfaces and be a MainActivity. The
 * paused flag, kept by onResume and onPause, stops those late callbacks from touching listener
 * state while the screen is in the background.
 */
package com.evvira.rnf.avatxt.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class TranslatorFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    private AppCompatSpinner translatorLanguageSpinner;
    private TextView translatedLanguageText;
    private TextView defaultLanguageText;

    private TextView translatedPanel;
    private TextView defaultPanel;

    private RelativeLayout defaultTitleBackground;
    private RelativeLayout translatorTitleBackground;
    private LinearLayout separatorLine;

    private SharedPreferences preferences;
    /**
     * Set by onResume and onPause, and checked by updateTranslationState and switchLanguageSide so
     * that callbacks arriving after onPause leave the listeners alone.
     */
    public boolean paused = false;

    /**
     * Holds language codes, not display names, read from AppSettings. Several paths take
     * substring(0, 5) of these codes, so each code must be at least five characters long or
     * substring throws.
     */
    private String defaultLanguage;
    private String translatedLanguage;

    LinearLayout translatorLanguageLayout;
    LinearLayout defaultLanguageLayout;

    ListView translatedLanguageList;
    ListView defaultLanguageList;

    ImageButton translatorLanguageToggle;
    ImageButton defaultLanguageToggle;

    int pendingCount = 0;

    private RippleBackground rippleBackground;
    Handler handler;

    com.microsoft.a.a.a_2 translatorClient = null;
    com.microsoft.a.a.b_2 translatorService = null;

    /**
     * Cleared at the start of every displayResult call. While it is true, updateTranslationState
     * leaves the host's translation toggle unchanged.
     */
    public boolean translationPending;
    ReceiveStatus receiveStatus = ReceiveStatus.NotReceived;

    /**
     * Built in setupLoadingDialog during onViewCreated and dismissed in onStop.
     */
    private Dialog loadingDialog;
    private ViewAnimator loadingAnimator;

    /**
     * True when the next spoken input is in the default language and is translated into the
     * translation language. onViewCreated sets it to true and switchLanguageSide flips it.
     */
    private boolean translateFromDefault;

    private TextView errorText;

    private int requestCode = 101;

    private String savedText = "savedText";
    /**
     * Holds the most recent recognized text. displayResult stores it and tryTranslate translates
     * it, so it must be set before tryTranslate runs.
     */
    private String lastText = "";

    /**
     * Bound to the host activity in onAttach, so these are null until then. onPause and
     * onViewCreated call them without null checks.
     */
    SpeechStopListener speechListener;
    LanguageSelectListener languageListener;
    TranslationResetListener resetListener;
    TranslationToggleListener translationListener;

    /**
     * Attached to loadingDialog in setupLoadingDialog. Whenever that dialog goes away, it stops
     * the ripple animation and closes any dialog held by DialogUtils.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(rippleBackground != null)
                rippleBackground.stopRippleAnimation();
            DialogUtils.dismiss();
        }
    };

    /**
     * Returns the pixel width that getMetrics reports for the default display. setupLoadingDialog
     * uses it to size the dialog.
     */
    public static final int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public enum ReceiveStatus {
        NotReceived,
        OK,
        Timeout
    }

    /**
     * Runs only when the "closed_ads" purchase is held. It replaces the default title bar's layout
     * params with full width, wrap-content height and zero margins, dropping any margin the layout
     * gave it.
     */
    private void adjustAdLayout(){
        if (((MainActivity) getActivity()).isPurchased("closed_ads")) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            defaultTitleBackground.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds the picker order: every name containing "English" comes first, sorted, followed by
     * all the others, sorted. For example, C, English (US), A, English (UK) comes back as English
     * (UK), English (US), A, C. The match is case-sensitive, so a name containing only "english"
     * lands in the second group.
     */
    private ArrayList<String> getSortedLanguages(){
        ArrayList<String> languages,
                englishLanguages = new ArrayList<>(),
                otherLanguages = new ArrayList<>();
        for(String s : AppSettings.getInstance(getContext()).getLanguageNames()){
            if(s.contains("English"))
                englishLanguages.add(s);
                else
                otherLanguages.add(s);
        }
        Collections.sort(englishLanguages);
        Collections.sort(otherLanguages);
        languages = new ArrayList<>(englishLanguages);
        languages.addAll(otherLanguages);
        return languages;
    }

    /**
     * Fills both language lists with the same sorted names, each through its own adapter. When the
     * dark-theme preference is set, it also recolors the panels, title bars, separator and root
     * view from color strings in resources. It reads panel and list fields that onViewCreated
     * assigns, so it must run after those lookups.
     */
    private void populateLanguageLists(){
        ArrayList<String> languages = new ArrayList<>();
        languages = getSortedLanguages();

        if(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {

            translatedPanel.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            defaultPanel.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));

            defaultPanel.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            translatedPanel.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));

            defaultTitleBackground.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            translatorTitleBackground.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));

            separatorLine.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));

            getView().findViewById(R.id.mainbg).setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.selectlistdark_item, android.R.id.text1, languages);

            ArrayAdapter<String> defaultadapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.selectlistdark_item, android.R.id.text1, languages);

            translatedLanguageList.setAdapter(adapter);
            defaultLanguageList.setAdapter(defaultadapter);

        } else{

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.selectlist_item, android.R.id.text1, languages);

            ArrayAdapter<String> defaultadapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.selectlist_item, android.R.id.text1, languages);

            translatedLanguageList.setAdapter(adapter);
            defaultLanguageList.setAdapter(defaultadapter);
        }
    }

    /**
     * Builds a dialog from view_alert_dialog that cannot be canceled, has no title and has a
     * transparent background. It is square, with each side equal to the screen width divided by
     * 1.2, so a 1080-pixel-wide screen gives 900 by 900. requestFeature has to come before
     * setContentView, because Android rejects window features requested after content is set.
     */
    private void setupLoadingDialog(){
        final int screenWidth = getScreenWidth(getActivity().getWindowManager());
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setContentView(R.layout.view_alert_dialog);
        loadingDialog.getWindow().setLayout((int) (screenWidth / 1.2), (int) (screenWidth / 1.2));
        loadingAnimator = (ViewAnimator) loadingDialog.findViewById(R.id.animator);
        rippleBackground = (RippleBackground) loadingDialog.findViewById(R.id.content);
        errorText = (TextView) loadingDialog.findViewById(R.id.error);

        loadingDialog.setOnDismissListener(dismissListener);
    }

    private void initAds(Context context) {
    }

    private void initTracking(Context context) {
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Marks the fragment as paused, then tells the host to stop speech, reset, and turn
     * translation off, so nothing keeps listening while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        speechListener.stop();
        resetListener.reset();
        translationListener.setTranslationEnabled(false);
    }

    // Splits "keyword action target" and runs it as a command when the keyword is known
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleVoiceCommand(String s){
        // The split limit is 3, so the target keeps everything after the second word: "translator
        // open settings page" gives keyword translator, action open, target "settings page". With
        // fewer than three words the index exception is swallowed, so the slots already assigned
        // keep their values and the rest stay empty.
        String keyword = "", action = "", target = "";
        try {
            String[] text = s.split(" ", 3);
            keyword = text[0];
            action = text[1];
            target = text[2];
        } catch (ArrayIndexOutOfBoundsException e){

        }

        if(keyword == null)
            keyword = "";
        if(action == null)
            action = "";
        if(target == null)
            target = "";
        // The host runs the action and target, both lower-cased, only when the lower-cased keyword
        // is a known command.
        if(((MainActivity) getActivity()).isCommand(keyword.toLowerCase())){
            ((MainActivity)getActivity()).executeCommand(action.toLowerCase(), target.toLowerCase());
        }
    }
    /**
     * Only sets the screen title and inflates the layout. View lookups and listeners are wired up
     * in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setTitleResource(R.string.screen_translator);
        View mainView = inflater.inflate(R.layout.fragment_translator,
                container, false);

        return mainView;
    }

    /**
     * Resets the host, then speaks the panel on the current side in that side's language code.
     * When translateFromDefault is true it uses the default panel if that panel is non-empty;
     * otherwise it uses the translated panel. Nothing is spoken when either the text or the code
     * is empty. On completion it calls switchLanguageSide with the current side's own label, so
     * the same side stays active.
     */
    public void speakCurrentPanel(){
        resetListener.reset();
        String sourceText = "", language = "";
        if(translateFromDefault){
            if(defaultPanel.getText().length() > 0){
                sourceText = defaultPanel.getText().toString();
                language = defaultLanguage;
            }
        } else{
            sourceText = translatedPanel.getText().toString();
            language = translatedLanguage;
        }

        if(sourceText.length() > 0 && language.length() > 0) {
            try {
                ((MainActivity)getContext()).getTranslator().translateAndSpeak(sourceText, language, new Runnable() {
                    @Override
                    public void run() {
                        // The completion callback posts its view and listener work to the UI
                        // thread through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(translateFromDefault)
                                    switchLanguageSide(defaultLanguageText.getText().toString());
                                else
                                    switchLanguageSide(translatedLanguageText.getText().toString());
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds all four listener fields to the host activity. If the host lacks any of the
     * interfaces, the cast fails and a ClassCastException is thrown again with the activity's name
     * in the message.
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            translationListener = (TranslationToggleListener) a;
            speechListener = (SpeechStopListener) a;
            languageListener = (LanguageSelectListener) a;
            resetListener = (TranslationResetListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement UpdateGlobePositionListner");
        }
    }

    /**
     * Enables the options menu and reads both stored language codes before any view exists, so the
     * codes are ready when the first result arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        setTitle(getClass().getSimpleName());

        defaultLanguage = AppSettings.getInstance(getContext()).getLanguageCode();
        translatedLanguage = AppSettings.getInstance(getContext()).getTranslationLanguageCode();
    }

    /**
     * Reuses the word pad menu but hides its add item. Only the clear item is handled, in
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_word_pad, menu);
        MenuItem add = menu.findItem(R.id.add);
        add.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the loading dialog and looks up every view. It wires the toggle buttons and language
     * labels, fills the labels from AppSettings, starts on the default side with translation off,
     * and then themes and fills the lists. setupLoadingDialog runs first, so the dialog exists
     * before anything can dismiss it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupLoadingDialog();
        handler = new Handler();

        translatedPanel = (TextView) view.findViewById(R.id.speakTxt);

        defaultPanel = (TextView) view.findViewById(R.id.speakohtrTxt);

        defaultTitleBackground = (RelativeLayout) view.findViewById(R.id.defaulttitlebackground);
        translatorTitleBackground = (RelativeLayout) view.findViewById(R.id.translatortitlebackground);

        separatorLine = (LinearLayout) view.findViewById(R.id.seperatorline);

        initAds(getContext());

        translatedLanguageList = (ListView) view.findViewById(R.id.translatedlanguagelist);
        translatorLanguageLayout = (LinearLayout) view.findViewById(R.id.translatorlanguagelayout);


        defaultLanguageList = (ListView) view.findViewById(R.id.defaultlanguagelist);
        defaultLanguageLayout = (LinearLayout) view.findViewById(R.id.defaultlanguagelayout);

        translatorLanguageToggle = (ImageButton) view.findViewById(R.id.imageButton1);
        defaultLanguageToggle = (ImageButton) view.findViewById(R.id.imageButton2);
        defaultPanel.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
            }

        });

        defaultLanguageText = (TextView) view.findViewById(R.id.defaultlng);
        translatorLanguageSpinner = (AppCompatSpinner) view.findViewById(R.id.trlanguage);

        // A side's toggle button and its label both do the same thing: they hide the other side's
        // list and flip this side's list between visible and gone, so at most one list is open
        // after each click.
        defaultLanguageToggle.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                translatorLanguageLayout.setVisibility(View.GONE);
                if(defaultLanguageLayout.getVisibility() == View.GONE)
                    defaultLanguageLayout.setVisibility(View.VISIBLE);
                else
                    defaultLanguageLayout.setVisibility(View.GONE);

                
            }

        });

        translatorLanguageToggle.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                defaultLanguageLayout.setVisibility(View.GONE);
                if(translatorLanguageLayout.getVisibility() == View.GONE)
                    translatorLanguageLayout.setVisibility(View.VISIBLE);
                else
                    translatorLanguageLayout.setVisibility(View.GONE);
            }

        });
        defaultLanguageText.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                translatorLanguageLayout.setVisibility(View.GONE);
                if(defaultLanguageLayout.getVisibility() == View.GONE)
                    defaultLanguageLayout.setVisibility(View.VISIBLE);
                else
                    defaultLanguageLayout.setVisibility(View.GONE);
            }

        });

        translatedLanguageText = (TextView) view.findViewById(R.id.translatedlng);
        translatedLanguageText.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                defaultLanguageLayout.setVisibility(View.GONE);
                if(translatorLanguageLayout.getVisibility() == View.GONE)
                    translatorLanguageLayout.setVisibility(View.VISIBLE);
                else
                    translatorLanguageLayout.setVisibility(View.GONE);
            }

        });

        defaultLanguageText.setText(AppSettings.getInstance(getActivity()).getLanguage());
        translatedLanguageText.setText(AppSettings.getInstance(getActivity()).getTranslationLanguage());

        // Listening starts on the default side with translation disabled. switchLanguageSide
        // changes this later.
        translateFromDefault = true;
        translationListener.setTranslationEnabled(false);
        populateLanguageLists();
        adjustAdLayout();

        // Picking a translation language stores it, clears both panels because their text belonged
        // to the previous language pair, and closes the list.
        translatedLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String item = (String) translatedLanguageList.getItemAtPosition(position);

                setTranslatedLanguage(item);
                translatedPanel.setText("");
                defaultPanel.setText("");
                translatorLanguageLayout.setVisibility(View.GONE);
            }
        });

        // Works the same way for the default side. setDefaultLanguage passes 1 to
        // onLanguageChanged, where setTranslatedLanguage passes -1.
        defaultLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String item = (String) defaultLanguageList.getItemAtPosition(position);
                setDefaultLanguage(item);
                translatedPanel.setText("");
                defaultPanel.setText("");
                defaultLanguageLayout.setVisibility(View.GONE);
            }
        });

        initTracking(getContext());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Puts the translation into the default panel when newLanguage equals the default label's
     * text, and into the translated panel otherwise.
     */
    public void showTranslation(String originTranslation, String newTranslation, String currentLanguage, String newLanguage){
        if(newLanguage.equals(defaultLanguageText.getText()))
            defaultPanel.setText(newTranslation);
        else
            translatedPanel.setText(newTranslation);
    }

    /**
     * From the default side it translates into translatedLanguage, with the default label as the
     * current language and the translation label as the new one. From the other side it does the
     * reverse, translating into defaultLanguage.
     */
    public void showResult(String s, boolean translatorflag){
        if(translateFromDefault)
            displayResult(s, translatorflag, translatedLanguage, defaultLanguageText.getText().toString(), translatedLanguageText.getText().toString());
        else
            displayResult(s, translatorflag, defaultLanguage, translatedLanguageText.getText().toString(), defaultLanguageText.getText().toString());
    }

    /**
     * There are three cases. With translatorflag set, the text goes into lastText, is checked for
     * a voice command, is written to the panel for currentLanguage and is translated toward
     * translateTo. Without the flag, the literal "error" clears both panels and refreshes the
     * toggle. Any other text is only shown in the current side's panel, with no translation.
     * translationPending is cleared first in every case.
     */
    public void displayResult(String s, boolean translatorflag, String translateTo, String currentLanguage, String newLanguage) {
        translationPending = false;
        if(translatorflag){
            lastText = s;
            if(currentLanguage.contains("English")){ //verify english before parsing
                String firstWord = "", rest = "";
                try {
                    // The split limit is 2, so "open settings now" gives first word open. A single
                    // word leaves rest empty because the index exception is swallowed.
                    String[] parts = s.split(" ", 2);
                    firstWord = parts[0];
                    rest = parts[1];
                } catch (ArrayIndexOutOfBoundsException e){

                }

                // A recognized command clears both panels and returns before any translation.
                // handleVoiceCommand then splits the full text again into keyword, action and
                // target.
                if (((MainActivity) getActivity()).voiceCommandsEnabled && ((MainActivity) getActivity()).isCommand(firstWord.toLowerCase())) {
                    translatedPanel.setText("");
                    defaultPanel.setText("");
                    handleVoiceCommand(s);
                    return;
                }
            }

            // Both branches translate in the same way; only the panel that receives the spoken
            // text differs.
            if(currentLanguage.equals(defaultLanguageText.getText())){
                defaultPanel.setText(lastText);
                tryTranslate(translateTo, currentLanguage, newLanguage);
            }
            else {
                translatedPanel.setText(lastText);
                tryTranslate(translateTo, currentLanguage, newLanguage);
            }

        }
        else if (s.equals("error")) {
            translatedPanel.setText("");
            defaultPanel.setText("");
            updateTranslationState(newLanguage);
            return;
        }
        else {
            lastText = s;
            if(currentLanguage.equals(defaultLanguageText.getText())){
                defaultPanel.setText(lastText);
            }
            else {
                translatedPanel.setText(lastText);
            }
        }
    }

    /**
     * The clear item asks the host to run "mute close" on "translator", but only on Lollipop or
     * later. Every other item returns false so the default menu handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean ret = true;
        switch (menuItem.getItemId())
        {
            case R.id.clear:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((MainActivity) getActivity()).executeCommand("mute close", "translator");
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Translates lastText into the first five characters of target, so a seven-character target
     * such as "abcde-f" becomes "abcde". It returns true only when a non-empty translation was
     * shown and handed to translateInBackground. An empty result, or a translator call that fails
     * or is interrupted, returns false. Speaking then uses the full target, not the five-character
     * prefix.
     */
    public boolean tryTranslate(String target, String currentLanguage, String newLanguage){
        try {
            String finalText = ((MainActivity) getContext()).getTranslator().translateText(lastText, target.substring(0, 5));
            if(finalText.length() > 0) {
                showTranslation(lastText, finalText, currentLanguage, newLanguage);
                translateInBackground(finalText, target, newLanguage);
            }
            else {
                return false;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This and the other TextWatcher callbacks are required by the interface and do nothing here.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Hands the translated text and the full language code to the host translator to speak. When
     * speaking finishes, it updates the translation toggle on the UI thread and moves the
     * listening side to newLanguage. Failures are only printed.
     */
    public void translateInBackground(String finalText, String translationLanguage, String newLanguage){
        try {
            ((MainActivity)getContext()).getTranslator().translateAndSpeak(finalText, translationLanguage, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTranslationState(newLanguage);
                            switchLanguageSide(newLanguage);
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Dismisses the loading dialog and any DialogUtils dialog before stopping. loadingDialog is
     * created in onViewCreated, so this relies on the view having been created.
     */
    @Override
    public void onStop() {
        loadingDialog.dismiss();
        DialogUtils.dismiss();
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Persists the chosen name, then rereads both the label and the code from AppSettings so the
     * screen shows what was stored. It notifies the host with -1.
     */
    public void setTranslatedLanguage(String language) {
        AppSettings.getInstance(getContext()).setTranslationLanguage(language);
        translatedLanguageText.setText(AppSettings.getInstance(getActivity()).getTranslationLanguage());
        translatedLanguage = AppSettings.getInstance(getContext()).getTranslationLanguageCode();
        ((MainActivity)getContext()).onLanguageChanged(-1);
    }

    /**
     * Works like setTranslatedLanguage but for the default side, and notifies the host with 1.
     */
    public void setDefaultLanguage(String language) {
        AppSettings.getInstance(getContext()).setLanguage(language);
        defaultLanguageText.setText(AppSettings.getInstance(getActivity()).getLanguage());
        defaultLanguage = AppSettings.getInstance(getContext()).getLanguageCode();
        ((MainActivity)getContext()).onLanguageChanged(1);
    }

    /**
     * Acts only while the fragment is not paused and no translation is pending. It turns
     * translation off when newLanguage equals the default label's text and on otherwise; for
     * example, a newLanguage equal to the translation label's text enables it.
     */
    public void updateTranslationState(String newLanguage){
        if(!paused) {
            if (newLanguage.equals(defaultLanguageText.getText())) {
                if(!translationPending)
                    translationListener.setTranslationEnabled(false);
            } else {
                if (!translationPending)
                    translationListener.setTranslationEnabled(true);
            }
        }
    }

    /**
     * Unless paused, sets the active side by which label's text newLanguage matches. It then
     * passes the first five characters of that side's code to the host's onLanguageSelected.
     */
    public void switchLanguageSide(String newLanguage){
        if(!paused) {
            if (newLanguage.equals(defaultLanguageText.getText())) {
                translateFromDefault = true;
                languageListener.onLanguageSelected(defaultLanguage.substring(0, 5));
            } else {
                translateFromDefault = false;
                languageListener.onLanguageSelected(translatedLanguage.substring(0, 5));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * These are callbacks the host activity must implement; onAttach casts the activity to each of
     * them.
     */
    public interface TranslationToggleListener {
        void setTranslationEnabled(boolean flag);
    }

    public interface SpeechStopListener {

        void stop();
    }

    public interface LanguageSelectListener {
        void onLanguageSelected(String s);
    }

    public interface TranslationResetListener {

        void reset();
    }
}
