/*
 * Binds Contact rows showing a name, a number, a fixed avatar and a checkbox, with an on/off
 * selection mode. In selection mode a row tap toggles its checkbox and adds or removes the contact
 * in selectedContacts. Leaving the mode clears that list, and each later bind resets the contact's
 * own flag. Dark theme colours are applied once, when a row view is first inflated.
 */
package com.evvira.rnf.avatxt.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.models.Contact;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter {
    ArrayList<Contact> contacts = new ArrayList<>();
    Context context;
    private boolean selectionMode = false;
    private ArrayList<Contact> selectedContacts = new ArrayList<>();

    public ContactAdapter(Context context, ArrayList<Contact> contactArrayList) {
        // The layout given to super is never shown, because getView always inflates its own row.
        super(context, android.R.layout.test_list_item, contactArrayList);
        this.contacts = contactArrayList;
        this.context = context;
    }

    /**
     * Colours are string resources parsed with Color.parseColor. There is no light branch, and
     * this runs only for newly inflated rows, so recycled rows keep the colours they were built
     * with.
     */
    private void applyDarkTheme(Context context, LinearLayout rootLayout, TextView name, TextView number) {
        SharedPreferences themePrefs = AppSettings.getInstance(context).getPreferences();
        boolean darkTheme = themePrefs.getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (darkTheme) {

            rootLayout.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.bg_dark_theme)));
            name.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            number.setTextColor(Color.parseColor(context.getResources().getString(R.string.light_gray_text)));
        }
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so their checkboxes appear and taps are wired.
     */
    public void enterSelectionMode() {
        if (!selectionMode) {
            selectionMode = true;
        }
        notifyDataSetChanged();
    }

    /**
     * The rebind that follows also clears each shown contact's selected flag in getView.
     */
    public void exitSelectionMode() {
        if (selectionMode) {
            selectionMode = false;
        }
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Callers get the same list the adapter adds to and removes from.
     */
    public ArrayList<Contact> getSelectedContacts() {
        return this.selectedContacts;
    }

    public int getSelectedCount() {
        return selectedContacts.size();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactHolder contactHolder;
        // Only a new row looks up its views; recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_contact_list_item, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            contactHolder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
            contactHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.profile_image);
            contactHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            contactHolder.rootLayout = (LinearLayout) convertView.findViewById(R.id.rootView);
            applyDarkTheme(context, contactHolder.rootLayout, contactHolder.nameView, contactHolder.numberView);
            convertView.setTag(contactHolder);
        } else {
            contactHolder = (ContactHolder) convertView.getTag();
        }
        final Contact contact = getContact(position);

        contactHolder.nameView.setText(contact.getName());
        contactHolder.numberView.setText(contact.getPhoneNumber());
        Uri uri;
        SharedPreferences themePrefs = AppSettings.getInstance(context).getPreferences();
        boolean darkTheme = themePrefs.getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (darkTheme) {
            // Both branches build the same "res" Uri whose path is the mipmap id as text, so the
            // avatar does not depend on the theme.
            uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.ic_ava_robot_profile)).build();
            contactHolder.avatar.setImageURI(uri);
        } else {
            uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.ic_ava_robot_profile)).build();
            contactHolder.avatar.setImageURI(uri);
        }

        if (selectionMode) {
            contactHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // Outside selection mode binding clears the flag, so contacts from an earlier
            // selection show unchecked.
            contact.setSelected(false);
            contactHolder.checkBox.setVisibility(View.GONE);
        }

        // This is always set from the model, because a recycled row may still show the previous
        // row's check.
        contactHolder.checkBox.setChecked(contact.isSelected());

        if (selectionMode) {
            final ContactHolder holderRef = contactHolder;
            contactHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the checkbox first, so isChecked below reads the new
                    // state. For example, an unchecked row becomes checked and its contact is
                    // added.
                    holderRef.checkBox.performClick();

                    if (holderRef.checkBox.isChecked()) {
                        selectedContacts.add(contact);
                        contact.setSelected(true);
                    } else {
                        selectedContacts.remove(contact);
                        contact.setSelected(false);
                    }
                    // A full rebind redraws the checkbox and the selection count shown elsewhere
                    // stays readable via getSelectedCount.
                    notifyDataSetChanged();
                }
            });
        } else {
            // A row bound during selection mode drops its toggle and leaves taps to the list again.
            contactHolder.rootLayout.setOnClickListener(null);
            contactHolder.rootLayout.setClickable(false);
        }

        return convertView;
    }

    private class ContactHolder {
        private TextView nameView;
        private TextView numberView;
        private SimpleDraweeView avatar;
        private CheckBox checkBox;
        private LinearLayout rootLayout;
    }
}
