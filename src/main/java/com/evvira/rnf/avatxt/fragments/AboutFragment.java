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

/**
 * Fragment designed to serve up the About Us text to the user.
 */
public class AboutFragment extends BaseFragment
{
    TextView aboutText;

    /**
     * Resets the layout of the about text in the event advertisements have been removed.
     */
    private void applyClosedAdsLayout(View rootView)
    {
        // The host must be a MainActivity, or this cast throws. Margins are zeroed only when
        // "closed_ads" is purchased; otherwise the layout's own params stay.
        if (((MainActivity) getActivity()).isPurchased("closed_ads"))
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(0, 0, 0, 0);

            aboutText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Applies background colors for the dark theme.
     */
    private void applyDarkTheme(View rootView)
    {
		// Check theme
        AppSettings appSettings = AppSettings.getInstance(getContext());
        boolean darkTheme = appSettings.getPreferences().getBoolean(
                "com.evvira.rnf.avatxt.DARK_THEME", false);

        // The cast requires R.id.parentView in fragment_aboutus to be a ScrollView.
        ScrollView view = (ScrollView) rootView
                .findViewById(R.id.parentView);

        if (darkTheme)
        {
            // apply background and text colors
            view.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            aboutText.setTextColor(Color.parseColor(getContext().getResources().getString(R.string.dark_theme_regular_text)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // reflect the title to the user.
        setTitleResource(R.string.screen_about);

        // inflate the fragment into the display frame
        return inflater.inflate(R.layout.fragment_aboutus, container, false);
    }

    public String getAboutText()
    {
        // aboutText is only assigned in onViewCreated, so calling this before the view exists
        // throws a NullPointerException.
        return aboutText.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getTitle() returns this class's simple name; it is separate from the toolbar text set
        // through setTitleResource.
        setTitle(this.getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // aboutText has to be found before the two helpers below run, because both of them write
        // to it.
        super.onViewCreated(view, savedInstanceState);

        // get the View that has the text!
        aboutText = (TextView) view
                .findViewById(R.id.tvAboutUs);

        // apply dark theme attributes if switch was toggled
        applyDarkTheme(view);

        // redistribute the elements accordingly if ads were removed
        applyClosedAdsLayout(view);
    }
}
