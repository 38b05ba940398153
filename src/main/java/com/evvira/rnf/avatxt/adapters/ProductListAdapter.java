/*
 * Lists in-app products as cards. The name field shows the price, the description field shows
 * either the currency or an active-subscription note, and the buy button is labeled with the
 * product's description plus its period suffix. getView reuses row holders and applies dark-theme
 * colours only when a row is first inflated. It wires the buy button to MainActivity.purchase for
 * three known product IDs.
 */
package com.evvira.rnf.avatxt.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.billing.Product;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.util.ArrayList;

public class ProductListAdapter extends ArrayAdapter {

    Context context;
    /**
     * Replaced by the constructor's list, the same one passed to the ArrayAdapter super
     * constructor; getProduct and getCount read this reference.
     */
    ArrayList<Product> products = new ArrayList<>();

    public ProductListAdapter(Context context, ArrayList<Product> products) {
        super(context, android.R.layout.test_list_item, products);

        this.products = products;
        this.context = context;
    }

    /**
     * Changes colours only when the dark-theme preference is on, otherwise the layout's own
     * colours stay. It runs once per inflated row, so a recycled row keeps the colours it was
     * built with.
     */
    private void applyTheme(Context context, LinearLayout linearLayout, TextView name,
                            TextView description) {
        if (AppSettings
                .getInstance(context)
                .getPreferences()
                .getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false)
                ) {
            linearLayout.setBackgroundColor(Color
                    .parseColor(context.getResources()
                            .getString(R.string.dark_theme_darkest_shade)));

            description.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            name.setTextColor(Color.parseColor(context.getResources().getString(R.string.light_gray_text)));
        }
    }

    public Product getProduct(int position) {
        return products.get(position);
    }

    public void bindProduct(Product product, TextView descriptionField, AppCompatButton buyButton) {

        // Example: a description "Premium" with suffix "/month" labels the button "Premium/month".
        final String title = product.getDescription() + product.getPeriodSuffix();
        final boolean isSub = product.isAutoRenewing();
        final boolean isFree = product.isFree();

        String description = null;

        // Three of the four flag combinations have a branch. A free product that is not
        // auto-renewing leaves description null, so the field shows empty, and the button keeps
        // the visibility the recycled row had.
        if (isSub && isFree) {
            buyButton.setVisibility(View.GONE);
            description = "Your subscription is currently active.";
        } else if (!isSub && !isFree) {
            buyButton.setVisibility(View.VISIBLE);
            description = product.getCurrency();
        } else if (isSub && !isFree) {
            buyButton.setVisibility(View.VISIBLE);
            description = product.getCurrency();
        }

        buyButton.setText(title);
        descriptionField.setText(description);
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list instead of throwing.
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ProductViewHolder productViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_in_app_product_list_item, parent, false);

            productViewHolder = new ProductViewHolder();

            productViewHolder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            productViewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tvDescription);
            productViewHolder.buyButton = (AppCompatButton) convertView.findViewById(R.id.buy);
            productViewHolder.rootView = (LinearLayout) convertView.findViewById(R.id.rootView);

            productViewHolder.cardLayout = (LinearLayout) convertView.findViewById(R.id.cardLinearLayout);

            applyTheme(context,
                    productViewHolder.cardLayout,
                    productViewHolder.nameText,
                    productViewHolder.descriptionText);

            convertView.setTag(productViewHolder);

        } else {
            productViewHolder = (ProductViewHolder) convertView.getTag();
        }

        final Product product = getProduct(position);

        // The price goes into the name text, and a null price shows as empty.
        productViewHolder.nameText.setText(product.getPrice() == null ? "" : product.getPrice());
        bindProduct(product, productViewHolder.descriptionText, productViewHolder.buyButton);
        // Replaced on each bind, so the listener captures the product at this position.
        productViewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // The adapter's context must be a MainActivity, or this cast throws on the first
                // tap.
                final MainActivity activity = (MainActivity) context;

                // IDs are matched exactly, including the trailing period on the third; any other
                // ID does nothing on tap, and a null ID makes the String switch throw.
                switch (product.getProductId()) {
                    case "unlock_full_upgrade_speech_and_translator":
                        activity.purchase("unlock_full_upgrade_speech_and_translator");
                        break;

                    case "closed_ads":
                        activity.purchase("closed_ads");
                        break;

                    case "activate_ava_voice_command_everything.":
                        activity.purchase("activate_ava_voice_command_everything.");
                        break;
                }
            }
        });

        return convertView;
    }

    /**
     * Views looked up once per inflated row and kept in its tag.
     */
    private class ProductViewHolder {
        private TextView nameText;
        private TextView descriptionText;
        private AppCompatButton buyButton;
        private LinearLayout rootView;
        private LinearLayout cardLayout;
    }
}
