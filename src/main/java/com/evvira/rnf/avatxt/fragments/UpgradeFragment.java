/*
 * Shows the upgrade screen, which lists the products of the hosting MainActivity in a ListView
 * through a ProductListAdapter. Once the view exists, onViewCreated fills the list, then applies
 * the dark background if that preference is set, then resizes the list when the "closed_ads"
 * product has been bought. The host activity must be a MainActivity, because two steps cast
 * getActivity() to it.
 */
package com.evvira.rnf.avatxt.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.adapters.ProductListAdapter;
import com.evvira.rnf.avatxt.utils.AppSettings;

public class UpgradeFragment extends BaseFragment implements View.OnClickListener {
    private ListView listView;
    public ProductListAdapter adapter;
    String title2 = null;

    private void setupListView(View view) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        MainActivity activity = (MainActivity) getActivity();
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new ProductListAdapter(getContext(), activity.getProducts());
        listView.setAdapter(adapter);
    }

    private void applyDarkTheme(View view) {
        boolean darkTheme = AppSettings.getInstance(getContext())
                .getPreferences()
                .getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        // Cast to LinearLayout, so the layout's upgradeParentLayout view must be a LinearLayout.
        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.upgradeParentLayout);

        if (darkTheme) {
            // The colour string from the resources goes through Color.parseColor, which throws
            // IllegalArgumentException if it is not a valid colour.
            parentLayout.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
        }
    }

    private void adjustLayoutForAds(View view) {
        boolean adsEnabled = ((MainActivity) getActivity()).isPurchased("closed_ads");

        // With height 0 and weight 1, the list fills whatever height its LinearLayout parent has
        // left, and its margins are reset to zero.
        if (adsEnabled) {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, 0);
            listViewParams.weight = 1.0f;
            listViewParams.setMargins(0, 0, 0, 0);
            listView.setLayoutParams(listViewParams);
        }
    }

    //These are the standard Fragment methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setTitleResource(R.string.screen_upgrade);
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the plain class name "UpgradeFragment" alongside the title resource set in
        // onCreateView.
        setTitle(getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView(view);
        applyDarkTheme(view);
        adjustLayoutForAds(view);
    }

    @Override
    public void onClick(View view) {
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
