/*
 * Binds a list of Conversation objects to contact rows, each showing a title, one phone number and
 * a photo, and supports a multi-select mode. getView reuses a row through a holder kept in the
 * view's tag and fills it from the item at that position. While selection mode is on, a tap on a
 * row toggles its checkbox and adds the conversation to selectedContacts or removes it. A
 * conversation's archived flag serves as its checked state: a tap sets or clears it, and binding a
 * row outside selection mode resets it to false. startSelection and endSelection switch the mode
 * and rebind the visible rows through notifyDataSetChanged.
 */
package com.evvira.rnf.avatxt.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.models.Conversation;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.b.a.g;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter
{
    /**
     * The constructor replaces this list with the caller's list, which is also handed to the base
     * adapter, so both read the same ArrayList.
     */
    ArrayList<Conversation> contacts = new ArrayList<>();
    Context             context;
    /**
     * Read only when a row is bound, so a change takes effect after notifyDataSetChanged rebinds
     * the rows.
     */
    private boolean                 selectionMode   = false;
    /**
     * Holds the same Conversation objects as contacts, in tap order.
     */
    private ArrayList<Conversation> selectedContacts = new ArrayList<>();

    public ContactListAdapter(Context context, ArrayList<Conversation> contacts)
    {
        // The layout given to the base class is not inflated here, because getView is overridden
        // and inflates view_contact_list_item itself.
        super(context, android.R.layout.test_list_item, contacts);
        this.contacts = contacts;
        this.context = context;
    }

    /**
     * Cached in the row's tag so findViewById runs only once for each inflated row.
     */
    private class ContactViewHolder
    {
        private SimpleDraweeView photoView;
        private TextView nameView;
        private TextView numberView;
        private CheckBox checkBox;
        private LinearLayout rootLayout;
    }

    /**
     * Applies the dark theme colours when the dark theme is enabled
     **/
    private void applyTheme(Context context, LinearLayout rootLayout, TextView nameView, TextView numberView)
    {
        // When the preference is false, nothing is changed and the colours from the layout stay in
        // place.
        if(AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false))
        {
            rootLayout.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.bg_dark_theme)));
            nameView.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            numberView.setTextColor(Color.parseColor(context.getResources().getString(R.string.light_gray_text)));
        }
    }

    /**
     * Delegates to ArrayList.get, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Conversation getContact(int position)
    {
        return contacts.get(position);
    }

    public void startSelection()
    {
        // The refresh below runs even when the mode was already on.
        if(!selectionMode)
        {
            selectionMode = true;
        }
        notifyDataSetChanged();
    }

    public void endSelection()
    {
        if(selectionMode)
        {
            selectionMode = false;
        }
        // Only the list is cleared here; archived flags go back to false as each row is rebound
        // with selectionMode off.
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Conversation> getSelectedContacts()
    {
        // Returns the live list, so later taps and endSelection change what the caller holds.
        return selectedContacts;
    }

    public int getSelectedCount()
    {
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
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ContactViewHolder mContactViewHolder;

        // A null view means nothing can be recycled, so the row is inflated and its holder is
        // built.
        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_contact_list_item, viewGroup, false);

            mContactViewHolder = new ContactViewHolder();
            mContactViewHolder.nameView = (TextView)view.findViewById(R.id.tvName);
            mContactViewHolder.numberView = (TextView)view.findViewById(R.id.tvNumber);
            mContactViewHolder.photoView = (SimpleDraweeView)view.findViewById(R.id.profile_image);
            mContactViewHolder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            mContactViewHolder.rootLayout = (LinearLayout)view.findViewById(R.id.rootView);

            // Theme colours are applied only at inflation, so recycled rows keep the colours set
            // at that time.
            applyTheme(context,mContactViewHolder.rootLayout, mContactViewHolder.nameView, mContactViewHolder.numberView);

            view.setTag(mContactViewHolder);
        }
        else
        {
            mContactViewHolder = (ContactViewHolder)view.getTag();
        }
        // Declared final so the click listeners below can capture this row's conversation.
        final Conversation contact = getContact(position);
        mContactViewHolder.nameView.setText(contact.getTitle());


        String number = null;
        // Use the last mobile number among the contact's numbers
        if(contact.getParticipants().size() > 0)
        {
            for(int i=0; i<contact.getParticipants().size(); i++)
            {
                // The loop never breaks, so the last MOBILE participant wins. If none matches,
                // number stays null and the number view is emptied.
                if(contact.getParticipants().get(i).b() == g.a_2.MOBILE)
                    number = contact.getParticipants().get(i).a();
            }
        }

        if(number != null)
        {
            mContactViewHolder.numberView.setText(number);
        }
        else
        {
            mContactViewHolder.numberView.setText("");
        }

        mContactViewHolder.photoView.setImageURI(contact.getDisplayName());

        if(contact.getDisplayName() != null)
        {
            mContactViewHolder.photoView.setImageURI(contact.getDisplayName());
        }

        else if(AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false))
        {
            Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.ic_ava_robot_profile)).build();
            mContactViewHolder.photoView.setImageURI(uri);
        }
        else
        {
            Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.ic_ava_robot_profile)).build();
            mContactViewHolder.photoView.setImageURI(uri);
        }

        if(selectionMode)
        {
            mContactViewHolder.checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            // Outside selection mode the flag is cleared, so no row shows as checked when
            // selection starts again.
            contact.setArchived(false);
            mContactViewHolder.checkBox.setVisibility(View.GONE);
        }

        // A conversation tapped earlier in selection mode still has archived set to true, so a
        // recycled row shows it as checked.
        mContactViewHolder.checkBox.setChecked(contact.isArchived());

        if(selectionMode)
        {
            mContactViewHolder.rootLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // performClick toggles the checkbox first, so isChecked gives the new state:
                    // tapping an unchecked row checks it and adds the conversation.
                    mContactViewHolder.checkBox.performClick();
                    if(mContactViewHolder.checkBox.isChecked())
                    {
                        selectedContacts.add(contact);
                        contact.setArchived(true);
                    }
                    else
                    {
                        selectedContacts.remove(contact);
                        contact.setArchived(false);
                    }

                    // Rebinds every visible row so the checkboxes match the archived flags.
                    notifyDataSetChanged();
                }
            });
        }
        else
        {
            // A row bound during selection mode drops its toggle and leaves taps to the list again.
            mContactViewHolder.rootLayout.setOnClickListener(null);
            mContactViewHolder.rootLayout.setClickable(false);
        }

        // number is reassigned in the loop, so it is copied into a final local that the listener
        // can capture.
        final String num = number;
        mContactViewHolder.photoView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // ContactHelper resolves the row's number to a contact id; that id is appended to
                // the Contacts content URI and opened in a view activity.
                String id = ContactHelper.getContactId(context,String.valueOf(num));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
                intent.setData(contactUri);
                context.startActivity(intent);
            }
        });

        return view;
    }
}
