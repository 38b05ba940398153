/*
 * Shows a tutorial screen whose layout is inflated in onCreateView and restyled in onViewCreated.
 * applyTutorialTheme recolors the scroll background, ten text views and four cards when the
 * dark-theme preference is on. adjustStopListeningLayout clears the stop-listening text's margins
 * when the "closed_ads" purchase is held. Both helpers look views up by id in the view passed to
 * onViewCreated, so they depend on the ids in fragment_tutorial and on the host being a
 * MainActivity.
 */
package com.evvira.rnf.avatxt.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.util.ArrayList;

public class TutorialFragment extends BaseFragment {

    /**
     * Replaces the stop-listening text's layout params with wrap-content size and zero margins.
     * When "closed_ads" is not owned, the params from the layout stay as they are.
     */
    private void adjustStopListeningLayout(View view){
        if(((MainActivity) getActivity()).isPurchased("closed_ads")){
            TextView stopListening = (TextView) view.findViewById(R.id.tvStopListening);
            LinearLayout.LayoutParams buttonLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLay.setMargins(0, 0, 0, 0);
            stopListening.setLayoutParams(buttonLay);
        }
    }

    /**
     * Gathers the text views and cards into lists so that one loop per list applies the dark
     * colors. With the preference off nothing changes and the layout's own colors remain. Any of
     * these ids missing from the layout would give null and fail inside the loops.
     */
    private void applyTutorialTheme(View view){
        ScrollView parentLayout = (ScrollView) view.findViewById(R.id.tutorialParentLayout);
        TextView mainHeader = (TextView) view.findViewById(R.id.tvMainHeader);
        TextView navigateHeader = (TextView) view.findViewById(R.id.tvNavigateHeader);
        TextView navigate = (TextView) view.findViewById(R.id.tvNavigate);
        TextView typingHeader = (TextView) view.findViewById(R.id.tvTypingHeader);
        TextView typing = (TextView) view.findViewById(R.id.tvTyping);
        TextView searchHeader = (TextView) view.findViewById(R.id.tvSearchHeader);
        TextView search = (TextView) view.findViewById(R.id.tvSearch);
        TextView modifySettingsHeader = (TextView) view.findViewById(R.id.tvModifySettingsHeader);
        TextView modifySettings = (TextView) view.findViewById(R.id.tvModifySettings);
        TextView stopListening = (TextView) view.findViewById(R.id.tvStopListening);
        CardView navigateCardView = (CardView) view.findViewById(R.id.navigateCardView);
        CardView typingCardView = (CardView) view.findViewById(R.id.typingCardView);
        CardView searchCardView = (CardView) view.findViewById(R.id.searchCardView);
        CardView modifySettingsCardView = (CardView) view.findViewById(R.id.modifySettingsCardView);

        ArrayList<TextView> textViews = new ArrayList<>();
        textViews.add(mainHeader);
        textViews.add(navigateHeader);
        textViews.add(navigate);
        textViews.add(typingHeader);
        textViews.add(typing);
        textViews.add(searchHeader);
        textViews.add(search);
        textViews.add(modifySettingsHeader);
        textViews.add(modifySettings);
        textViews.add(stopListening);

        ArrayList<CardView> cardViews = new ArrayList<>();
        cardViews.add(navigateCardView);
        cardViews.add(typingCardView);
        cardViews.add(searchCardView);
        cardViews.add(modifySettingsCardView);

        // The colors come from string resources parsed by Color.parseColor, so each string must be
        // a valid color such as #RRGGBB or parseColor throws.
        if (AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)) {
            parentLayout.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            for(int i = 0; i < textViews.size(); i++){
                textViews.get(i).setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            }
            for(int i = 0; i < cardViews.size(); i++){
                cardViews.get(i).setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            }
        }
    }

    /**
     * Sets the title resource, then inflates without attaching to the container, since the
     * fragment manager adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setTitleResource(R.string.screen_tutorial);
        return inflater.inflate(R.layout.fragment_tutorial, container,
                false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getClass().getSimpleName());

    }

    /**
     * The superclass call runs first, then theming, then the margin change. Both helpers work on
     * the view just passed in rather than calling getView().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        applyTutorialTheme(view);
        adjustStopListeningLayout(view);
    }

}
