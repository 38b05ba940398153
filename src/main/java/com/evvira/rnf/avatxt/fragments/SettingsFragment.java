/*
 * Builds the settings screen: switches for notifications, autoplay, dark theme, keyboard and voice
 * activation, two language spinners, and cards that open the tutorial and upgrade screens.
 * onViewCreated calls bindSettings, which loads saved values from AppSettings into the widgets and
 * only then registers this fragment as their listener. From then on, user changes are written back
 * to the shared preferences. Theme and voice-activation changes are also passed to the host
 * activity, which onAttach requires to implement both listener interfaces. The scroll position is
 * kept in static fields between pause and resume.
 */
package com.evvira.rnf.avatxt.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Implemented by the host activity, which is called with the stored dark-theme value each time
     * the theme switch changes.
     */
    public interface OnThemeSelectedListener {
        public void setDarkTheme(boolean isDarkThemeSelected);
    }

    /**
     * Implemented by the host activity, which is called with the stored voice-activation value
     * each time that switch changes.
     */
    public interface OnAvaActivatedListener {
        public void setAvaActivated(boolean activated);
    }

    OnThemeSelectedListener themeListener;
    OnAvaActivatedListener avaListener;

    private AppCompatSpinner languageSpinner, trLanguageSpinner;
    /**
     * Created in applyThemeAndAdapters, which must run before bindSettings attaches these adapters
     * to the spinners and looks up positions in them.
     */
    private ArrayAdapter<String> languageAdapter, trLanguageAdapter;

    private ScrollView scrollView;
    /**
     * Static, so the position outlives this instance and a newly created SettingsFragment restores
     * where the last one paused. Before any pause, scrollTo receives 0 and -1.
     */
    public static int scrollX =0, scrollY=-1;
    /**
     * Kept so applyThemeAndAdapters can color the whole screen's background.
     */
    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitleResource(R.string.screen_setting);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Both casts happen at attach time, so a host missing either interface fails at once
            // with a message naming that interface, not later at the first switch change.
            themeListener = (OnThemeSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnThemeSelectedListener");
        }

        try {
            avaListener = (OnAvaActivatedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAvaActivatedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(this.getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindSettings(view);
        applyClosedAdsLayout(view);
    }

    // English languages first, then all others, each group sorted
    private ArrayList<String> getSortedLanguageNames() {
        ArrayList<String> englishLanguages = new ArrayList<>();
        ArrayList<String> otherLanguages = new ArrayList<>();

        for (String languageName : AppSettings.getInstance(getContext()).getLanguageNames()) {
            // The match is a case-sensitive substring test, so any name that contains "English"
            // anywhere goes to the first group.
            if (languageName.contains("English")) {
                englishLanguages.add(languageName);
            } else {
                otherLanguages.add(languageName);
            }
        }

        Collections.sort(englishLanguages);
        Collections.sort(otherLanguages);

        // Example: "French", "English (UK)", "Arabic", "English" become "English", "English (UK)",
        // "Arabic", "French". Collections.sort uses natural String order, so uppercase letters
        // sort before lowercase.
        ArrayList<String> sortedLanguageNames = new ArrayList<>(englishLanguages);
        sortedLanguageNames.addAll(otherLanguages);

        return sortedLanguageNames;
    }

    /**
     * Gathers the card rows, switches and labels into lists so the dark theme can recolor them in
     * loops. It then creates both spinner adapters over the same sorted list and picks the dark or
     * light item and dropdown layouts from the dark-theme flag. Each branch must assign both
     * adapters, because bindSettings uses them right after this returns.
     */
    private void applyThemeAndAdapters(View view, ArrayList<String> sortedLanguageNames) {
        LinearLayout languageSettingsView = (LinearLayout) view.findViewById(R.id.changeLanguageCardView);
        LinearLayout trLanguageSettingsView = (LinearLayout) view.findViewById(R.id.changeTRLanguageCardView);
        LinearLayout tutorialSettingView = (LinearLayout) view.findViewById(R.id.tutorial);
        LinearLayout upgradeSettingView = (LinearLayout) view.findViewById(R.id.upgrade);
        SwitchCompat notificationSw = (SwitchCompat) view.findViewById(R.id.notification);
        TextView language = (TextView) view.findViewById(R.id.tvChangeLanguage);
        TextView trlanguage = (TextView) view.findViewById(R.id.tvChangeTRLanguage);
        TextView upgrade = (TextView) view.findViewById(R.id.tvUpgrade);
        SwitchCompat autoplaySw = (SwitchCompat) view.findViewById(R.id.autoPlay);
        SwitchCompat themeSw = (SwitchCompat) view.findViewById(R.id.theme);
        SwitchCompat keyboardSw = (SwitchCompat) view.findViewById(R.id.keyboard);
        SwitchCompat avaSw = (SwitchCompat) view.findViewById(R.id.avaActivate);
        TextView avaSwText = (TextView) view.findViewById(R.id.tvVoiceCommands);

        List<LinearLayout> languageSettingViews = new ArrayList<>();
        languageSettingViews.add(languageSettingsView);
        languageSettingViews.add(trLanguageSettingsView);
        languageSettingViews.add(tutorialSettingView);
        languageSettingViews.add(upgradeSettingView);

        List<SwitchCompat> switchViews = new ArrayList<>();
        switchViews.add(notificationSw);
        switchViews.add(autoplaySw);
        switchViews.add(themeSw);
        switchViews.add(keyboardSw);
        switchViews.add(avaSw);

        List<TextView> textViews = new ArrayList<>();
        textViews.add(language);
        textViews.add(trlanguage);
        textViews.add(avaSwText);
        textViews.add(upgrade);

        // Only the dark theme recolors views. In light mode the layout's own colors stay, and only
        // the adapters' layouts differ.
        if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
            rootView.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));

            for (int i=0; i<languageSettingViews.size(); i++){
                languageSettingViews.get(i).setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            }

            for (int i=0; i<switchViews.size(); i++){
                switchViews.get(i).setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
                switchViews.get(i).setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            }

            for (int i=0; i<textViews.size(); i++){
                textViews.get(i).setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            }

            // Both adapters wrap the one sortedLanguageNames list, so a given name has the same
            // index in each.
            languageAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_dark, android.R.id.text1, sortedLanguageNames);
            languageAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_dark);

            trLanguageAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_dark, android.R.id.text1, sortedLanguageNames);
            trLanguageAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_dark);

        } else {
            languageAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, android.R.id.text1, sortedLanguageNames);
            languageAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown);

            trLanguageAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, android.R.id.text1, sortedLanguageNames);
            trLanguageAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown);
        }
    }

    private void bindSettings(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.settingsParentLayout);

        SwitchCompat notificationSw = (SwitchCompat) view.findViewById(R.id.notification);
        SwitchCompat autoplaySw = (SwitchCompat) view.findViewById(R.id.autoPlay);
        SwitchCompat themeSw = (SwitchCompat) view.findViewById(R.id.theme);
        SwitchCompat keyboardSw = (SwitchCompat) view.findViewById(R.id.keyboard);
        SwitchCompat avaSw = (SwitchCompat) view.findViewById(R.id.avaActivate);
        CardView darkThemeCardView = (CardView) view.findViewById(R.id.darkThemeCardView);
        CardView avaActivateCardView = (CardView) view.findViewById(R.id.avaActivateCardView);

        // The dark-theme card is always shown, whatever the purchases.
        darkThemeCardView.setVisibility(View.VISIBLE);


        // The voice-activation card shows only when isFeatureUnlocked finds this product
        // purchased. The key must match a case in isFeatureUnlocked character for character, or it
        // falls to the default and the card stays hidden.
        if (isFeatureUnlocked("activate_ava_voice_command_everything.")) {
            avaActivateCardView.setVisibility(View.VISIBLE);
        } else {
            avaActivateCardView.setVisibility(View.GONE);
        }

        languageSpinner = (AppCompatSpinner) view.findViewById(R.id.language);
        trLanguageSpinner = (AppCompatSpinner) view.findViewById(R.id.trlanguage);

        // The list must be built before applyThemeAndAdapters, which hands it to both adapters.
        ArrayList<String> sortedLanguageNames = getSortedLanguageNames();

        applyThemeAndAdapters(view, sortedLanguageNames);

        languageSpinner.setAdapter(languageAdapter);
        trLanguageSpinner.setAdapter(trLanguageAdapter);

        String language = AppSettings.getInstance(getContext()).getLanguage();
        // ArrayAdapter.getPosition gives the saved name's index in the sorted list, or -1 if that
        // name is not in it.
        int languagePosition = languageAdapter.getPosition(language);
        languageSpinner.setSelection(languagePosition);

        String trLanguage = AppSettings.getInstance(getContext()).getTranslationLanguage();
        // Looked up in languageAdapter, and since both adapters wrap the same list, the index is
        // the one trLanguageAdapter would return.
        int trLanguagePosition = languageAdapter.getPosition(trLanguage);
        trLanguageSpinner.setSelection(trLanguagePosition);

        // Defaults when nothing is stored: notification, autoplay and voice activation are on, and
        // dark theme and keyboard are off. The theme and voice defaults match the ones read back
        // in onCheckedChanged and applyThemeAndAdapters.
        notificationSw.setChecked(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.NOTIFICATION", true));
        autoplaySw.setChecked(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", true));
        themeSw.setChecked(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false));
        keyboardSw.setChecked(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false));
        avaSw.setChecked(AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.AVA_ACTIVATE", true));

        // Listeners are attached only after the setChecked calls above. Otherwise loading the
        // saved values would run onCheckedChanged, rewrite each preference and notify the
        // activity.
        notificationSw.setOnCheckedChangeListener(this);
        autoplaySw.setOnCheckedChangeListener(this);
        themeSw.setOnCheckedChangeListener(this);
        keyboardSw.setOnCheckedChangeListener(this);
        avaSw.setOnCheckedChangeListener(this);
        languageSpinner.setOnItemSelectedListener(this);
        trLanguageSpinner.setOnItemSelectedListener(this);

        CardView upgradeCardView = (CardView) view.findViewById(R.id.upgradeCardView);
        CardView tutorialCardView = (CardView) view.findViewById(R.id.tutorialCardView);
        upgradeCardView.setOnClickListener(this);
        tutorialCardView.setOnClickListener(this);
    }

    /**
     * For owners of the "closed_ads" purchase, the upgrade card's params are replaced with full
     * width, wrap-content height and zero margins.
     */
    private void applyClosedAdsLayout(View view) {
        if (((MainActivity) getActivity()).isPurchased("closed_ads")) {
            CardView upgradeCardView = (CardView) view.findViewById(R.id.upgradeCardView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            upgradeCardView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only the two listed product keys are checked with the activity, and both cases do the same
     * isPurchased lookup. Any other key returns false without asking.
     */
    private boolean isFeatureUnlocked(String sku) {
        MainActivity mainActivity = (MainActivity)getActivity();
        switch (sku) {
            case "activate_ava_voice_command_everything.":
                return mainActivity.isPurchased(sku);
            case "unlock_full_upgrade_speech_and_translator":
                return mainActivity.isPurchased(sku);
            default:
                return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are told apart by view id. Each one writes its own preference key and saves it
        // synchronously with commit().
        switch(buttonView.getId()){
            case R.id.notification:
                AppSettings.getInstance(getContext()).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", isChecked).commit();
                break;
            case R.id.autoPlay:
                AppSettings.getInstance(getContext()).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", isChecked).commit();
                break;
            case R.id.theme:
                // Because commit() has already saved the value, the read below sees it, and the
                // activity is told the stored value rather than isChecked directly.
                AppSettings.getInstance(getContext()).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", isChecked).commit();

                if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
                    themeListener.setDarkTheme(true);
                } else {
                    themeListener.setDarkTheme(false);
                }

                break;
            case R.id.keyboard:
                AppSettings.getInstance(getContext()).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", isChecked).commit();
                break;

            case R.id.avaActivate:
                AppSettings.getInstance(getContext()).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.AVA_ACTIVATE", isChecked).commit();

                // Same write-then-read pattern as the theme switch, and here the read defaults to
                // true, as when the switch was loaded.
                if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.AVA_ACTIVATE", true)) {
                    avaListener.setAvaActivated(true);
                } else {
                    avaListener.setAvaActivated(false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each card replaces the contents of R.id.container with a new instance of its target
        // screen and a fade transition. The transaction is not added to the back stack.
        switch (v.getId()){
            case R.id.tutorialCardView:
                TutorialFragment tutorialFragment = new TutorialFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, tutorialFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                break;
            case R.id.upgradeCardView:
                UpgradeFragment upgradeFragment = new UpgradeFragment();
                FragmentTransaction transactionUpgrade = getFragmentManager().beginTransaction();
                transactionUpgrade.replace(R.id.container, upgradeFragment);
                transactionUpgrade.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transactionUpgrade.commit();
                break;

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String languageName;
        // Spinners are told apart by view id. The name comes from the spinner's selected item
        // rather than from position, and AppSettings stores it.
        switch (parent.getId()){
            case R.id.language:
                languageName = (String) languageSpinner.getSelectedItem();
                AppSettings.getInstance(getContext()).setLanguage(languageName);
                break;
            case R.id.trlanguage:
                languageName = (String) trLanguageSpinner.getSelectedItem();
                AppSettings.getInstance(getContext()).setTranslationLanguage(languageName);
                break;
        }
    }

    /**
     * Nothing is saved when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Queued on the view instead of scrolling immediately, so the scroll runs after pending
        // work such as layout. The coordinates come from the static fields, which start at 0 and
        // -1 until onPause() stores real values.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(scrollX, scrollY);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved into the static fields on every pause, so the next onResume of this or a later
        // instance scrolls back to the same spot.
        scrollX = scrollView.getScrollX();
        scrollY = scrollView.getScrollY();
    }
}
