/*
 * Shows a scrollable privacy text screen. onCreateView sets the screen title resource and inflates
 * the layout. onViewCreated then finds the text view, and it must do so before applyDarkTheme and
 * applyClosedAdsLayout run, because both write to that view. A stored dark-theme flag recolors the
 * background and the text, and owning the "closed_ads" purchase resets the text view's layout
 * params.
 */
package com.evvira.rnf.avatxt.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;

public class PrivacyFragment extends BaseFragment {

    /**
     * Null until onViewCreated assigns it, so getPrivacyText throws if it is called before the
     * view exists.
     */
    TextView privacyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitleResource(R.string.screen_privacy);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    public String getPrivacyText() {
        return privacyText.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, which calls setTitleResource afterwards.
        setTitle(this.getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        privacyText = (TextView) view.findViewById(R.id.tvPrivacy);
        applyDarkTheme(view);
        applyClosedAdsLayout();
    }

    private void applyClosedAdsLayout() {
        if(((MainActivity) getActivity()).isPurchased("closed_ads")) {
            // The new params replace whatever the layout gave the text view, so its width and
            // height also become wrap content, not just its margins.
            LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            privacyParams.setMargins(0,0,0,0);
            privacyText.setLayoutParams(privacyParams);
        }
    }

    private void applyDarkTheme(View view) {
        // Looked up by this id inside the privacy layout, and the view it names must be a
        // ScrollView or the cast throws.
        ScrollView parentLayout = (ScrollView) view.findViewById(R.id.aboutUsParentLayout);
        // Light theme is the default, so nothing is recolored unless the flag is stored as true.
        // The colors are hex strings held in resources and parsed by Color.parseColor.
        if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
            parentLayout.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            privacyText.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
        }
    }
}
