/*
 * Binds rows from a conversation cursor to a list that shows each thread's participants, latest
 * snippet, time and photo, with a multi-select mode. getView wraps the cursor row in a
 * ConversationSummary, and bindRow sets the text and selection state at once. It then starts
 * NameLoadTask and PhotoLoadTask, which resolve the space-separated recipient ids through the
 * mms-sms canonical-address provider and the contacts phone lookup. Each task writes back only if
 * the row's name view still carries the same ids in its tag. Selection is tracked by list position
 * in selectedPositions and by thread id in selectedNumbers, and endSelection clears both. A tap on
 * the name, snippet or time opens the conversation through the listener; a tap on the photo opens
 * the contact or offers to add it.
 */
package com.evvira.rnf.avatxt.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.models.ConversationSummary;
import com.evvira.rnf.avatxt.fragments.HomeFragment.OnConversationSelectedListener;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessageListAdapter extends SimpleCursorAdapter
{
    private Context                             context;
    /**
     * Despite its name, this list holds thread ids as strings (see the row click listener), in tap
     * order.
     */
    private ArrayList<String>                   selectedNumbers   = new ArrayList<>();
    private boolean                             selectionMode     = false;
    /**
     * Keyed by list position, so a checkbox shows as checked by position no matter which thread
     * that position holds now.
     */
    private SparseBooleanArray                  selectedPositions = new SparseBooleanArray();
    private OnConversationSelectedListener      listener;
    private String                              lastRecipientIds  = null;
    private MessageViewHolder                   currentHolder;

    private class MessageViewHolder
    {
        private SimpleDraweeView photoView;
        private TextView nameView;
        private TextView bodyView;
        private TextView timeView;
        private CheckBox checkBox;
        private LinearLayout rootLayout;
    }
    /**
     * Resolves each recipient id to a display name in the background and joins the names into the
     * row's title.
     */
    class NameLoadTask extends AsyncTask
    {
        private Context context;
        private String ids;
        private MessageViewHolder holder;

        public NameLoadTask(Context context, String ids, MessageViewHolder holder)
        {
            this.context = context;
            this.ids = ids;
            this.holder = holder;
        }

        @Override
        protected ArrayList<String> doInBackground(Object[] params)
        {
            // The cast works because bindRow calls execute with a String[]; any other array type
            // would throw ClassCastException.
            return resolveNames((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            applyNames((ArrayList<String>)result);
        }

        protected ArrayList<String> resolveNames(String... params)
        {
            // Ids are separated by whitespace, for example "12 34" gives ["12", "34"]. Leading
            // whitespace yields an empty first token, which the check below skips.
            String[] participants = ids.split("\\s+");
            ArrayList<String> names = new ArrayList<>();

            for(int i=0; i<participants.length; i++)
            {
                if(!TextUtils.isEmpty(participants[i]))
                {
                    // Each token must be a decimal integer, or parseInt throws. A name that
                    // resolves empty is shown as "Unknown".
                    names.add((!TextUtils.isEmpty(resolveDisplayName(context, Integer.parseInt(participants[i]))) ? resolveDisplayName(context, Integer.parseInt(participants[i])) : "Unknown"));
                }
            }

            return names;
        }

        protected void applyNames(ArrayList<String> names)
        {
            // A row rebound for other recipients since this task started keeps its new title.
            if(!ids.equals(holder.nameView.getTag()))
                return;
            // Stays empty when no names were resolved, so the title is set to "".
            StringBuilder title = new StringBuilder();

            if(names.size() == 1)
                title = new StringBuilder((TextUtils.isEmpty(names.get(0)) ? "Unknown" : names.get(0)));

            else if(names.size() > 1)
                for(int i=0; i<names.size(); i++)
                    title.append(", ").append(TextUtils.isEmpty(names.get(i)) ? "Unknown" : names.get(i));

            // Each name was prefixed with ", " and the first prefix is removed, so ["Ann", "Bob"]
            // builds ", Ann, Bob" and shows "Ann, Bob".
            holder.nameView.setText(title.toString().replaceFirst(", ", "") != null ? title.toString().replaceFirst(", ", "") : "");
        }
    }

    /**
     * Resolves recipient addresses in the background and sets the row photo. Only a conversation
     * with exactly one participant is looked up as a contact; all others get the placeholder
     * image.
     */
    class PhotoLoadTask extends AsyncTask
    {
        private Context context;
        private String ids;
        private MessageViewHolder holder;

        public PhotoLoadTask(Context context, String ids, MessageViewHolder holder)
        {
            this.context = context;
            this.ids = ids;
            this.holder = holder;
        }

        @Override
        protected ArrayList<String> doInBackground(Object[] params)
        {
            return resolveNumbers((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            applyPhoto((ArrayList<String>)result);
        }

        protected ArrayList<String> resolveNumbers(String... params)
        {
            String[] participants = ids.split("\\s+");

            ArrayList<String> numbers = new ArrayList<>();

            for(int i=0; i<participants.length; i++)
            {
                // Empty tokens from leading whitespace are skipped, as in NameLoadTask. All
                // whitespace is stripped from the address, so "555 0100" becomes "5550100". An
                // address that ends up empty becomes "Unknown".
                if(!TextUtils.isEmpty(participants[i]))
                    numbers.add((lookupAddress(Integer.parseInt(participants[i]), context).replaceAll("\\s+","").length() > 0 ? lookupAddress(Integer.parseInt(participants[i]), context).replaceAll("\\s+","") : "Unknown"));
            }

            return numbers;
        }

        protected void applyPhoto(ArrayList<String> numbers)
        {
            // A row rebound for other recipients since this task started keeps its new photo.
            if(!ids.equals(holder.nameView.getTag()))
                return;
            Uri uri = null;
            // Only an empty address is excluded, so "Unknown" is still passed to the phone lookup.
            if(numbers.size() == 1 && !numbers.get(0).equals(""))
            {
                uri = findContactUri(context,numbers.get(0));
            }

            if(uri != null)
                holder.photoView.setImageURI(uri);
            else
            {
                // The placeholder is a res-scheme URI whose path is the mipmap resource id, shown
                // when the lookup finds no contact.
                Uri noPhotoUri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.ic_ava_robot_profile)).build();
                holder.photoView.setImageURI(noPhotoUri);
            }
        }
    }
    // constructor
    public MessageListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, OnConversationSelectedListener listener)
    {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Queries the PhoneLookup filter URI for the number and builds a Contacts content URI from the
     * _ID of the first match. Returns null when the cursor is null or has no rows.
     */
    private Uri findContactUri(Context context, String number)
    {
        //define the columns I want the query to return

        String[] projection = new String[]
                { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

        // Uri.encode keeps characters such as '+' or spaces in the number from breaking the path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        //query time
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);

        Uri uri = null;

        if (cursor != null && cursor.moveToFirst())
        {
            String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            if (id != null)
            {
                // The id column is read as text and parsed into a long for withAppendedId.
                uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));

            }
        }
        if (cursor != null)
            cursor.close();
        return uri;
    }

    /**
     * Reads the canonical-address rows for a recipient id and returns the last numeric address.
     * Returns "" when the query gives no rows.
     */
    private String lookupAddress(int id, Context context)
    {
        Cursor addressCursor;
        String address = null;
        Uri uri = Uri.parse("content://mms-sms/canonical-address/" + id);
        addressCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (addressCursor != null && addressCursor.moveToFirst()) {
            // Keep the previous address when the current one is missing or not numeric
            String previous = null;
            do {
                address = addressCursor.getString(addressCursor.getColumnIndex("address"));

                if (address != null)
                {
                    try
                    {
                        // The parsed value is thrown away; the call only tests whether the address
                        // is numeric. For rows "5550100" then "alice@mail", the loop ends with
                        // "5550100". "555-0100" passes the test but keeps its dashes, and a
                        // non-numeric first row is kept because there is no earlier value.
                        Long.parseLong(address.replace("-", ""));
                    }
                    catch (NumberFormatException ex)
                    {
                        if (null != previous)
                        {
                            address = previous;
                        }
                    }
                }
                else
                {
                    address = previous;
                }
                previous = address;
            } while (addressCursor.moveToNext());
        }
        if (addressCursor != null) {
            addressCursor.close();
        }

        // Returns an empty string when the cursor is null, has no rows, or every address was null.
        return address != null ? address : "";
    }

    /**
     * Picks an address with the same rules as lookupAddress, then looks it up as a phone number.
     * Returns the contact's display name if one is found, otherwise the address itself, or
     * "Unknown" when the address is empty.
     */
    public static String resolveDisplayName(Context context, int id)
    {
        Uri uri = Uri.parse("content://mms-sms/canonical-address/" + id);
        String[] projection = new String[]{"address"};
        Cursor matchingAddress = context.getContentResolver().query(uri, projection, null, null, null);

        String address = null;

        if(matchingAddress != null && matchingAddress.moveToFirst())
        {
            // Keep the previous address when the current one is missing or not numeric
            String previous = null;
            do
            {
                address = matchingAddress.getString(matchingAddress.getColumnIndex("address"));

                if(address != null)
                {
                    try
                    {
                        Long.parseLong(address.replace("-", ""));
                    }
                    catch (NumberFormatException ex)
                    {
                        if(previous != null)
                        {
                            address = previous;
                        }
                    }
                }
                else
                {
                    address = previous;
                }
                previous = address;
            }while (matchingAddress.moveToNext());
        }

        if(matchingAddress != null)
            matchingAddress.close();

        projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(TextUtils.isEmpty(address) ? null : address));

        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);

        String name;

        if (cursor != null && cursor.moveToFirst())
        {
            // Only the first matching contact's name is used.
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        else
            name = TextUtils.isEmpty(address) ? "Unknown" : address;

        if (cursor != null)
            cursor.close();

        return name;
    }
    /**
     * Use this method to apply the proper styling
     **/
    private void applyTextStyle(Context context , int isRead, TextView name, TextView tvBodyMsg, TextView tvTime)
    {
        // isRead equal to 1 gives a normal typeface and any other value gives bold. In the dark
        // theme all three text views get the regular dark colour; otherwise only the name colour
        // changes, and body and time keep their layout colours.
        if(AppSettings.getInstance(context).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false))
        {
            name.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
            tvBodyMsg.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
            tvTime.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
            if(isRead == 1)
            {
                name.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
                name.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                name.setTextColor(Color.parseColor(context.getString(R.string.dark_theme_regular_text)));
                name.setTypeface(null, Typeface.BOLD);
            }
        }
        else
        {
            if(isRead == 1)
            {
                name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.light_black));
                name.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                name.setTextColor(android.support.v4.content.ContextCompat.getColor(context, android.R.color.black));
                name.setTypeface(null, Typeface.BOLD);
            }
        }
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
        // Both selection records are cleared together so that positions and thread ids stay in
        // step.
        selectedNumbers.clear();
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedNumbers()
    {
        // Returns the live list of selected thread ids, not a copy.
        return selectedNumbers;
    }

    public int getSelectedCount()
    {
        return selectedNumbers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // CursorAdapter.getItem moves the shared cursor to this position, so the summary must be
        // built from it before anything else moves the cursor.
        final Cursor cursor = (Cursor)getItem(position);

        MessageViewHolder holder;

        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.view_message_list_item, parent, false);

            holder = new MessageViewHolder();

            holder.photoView = (SimpleDraweeView)convertView.findViewById(R.id.profile_image);
            holder.nameView = (TextView)convertView.findViewById(R.id.tvName);
            holder.bodyView = (TextView)convertView.findViewById(R.id.tvBodyMsg);
            holder.timeView = (TextView)convertView.findViewById(R.id.tvTime);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.rootView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (MessageViewHolder)convertView.getTag();
        }

        // A new summary is built on every bind, and the async tasks and click listeners capture
        // it.
        final ConversationSummary conversation = new ConversationSummary(context,cursor);

            lastRecipientIds = conversation.recipientIds;
            currentHolder = holder;
            bindRow(holder, conversation, position);

        return convertView;
    }

    private void bindRow(final MessageViewHolder holder, final ConversationSummary holderInfo, final int position)
    {
        // Styling is applied on every bind, because a recycled row may have been styled for a
        // thread with a different read state.
        applyTextStyle(context, holderInfo.read, holder.nameView, holder.bodyView, holder.timeView);


        if(selectionMode)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);

        // SparseBooleanArray returns false for keys it has never stored, so positions that were
        // never tapped show unchecked.
        holder.checkBox.setChecked(selectedPositions.get(position));

        final String threadId = String.valueOf(holderInfo.threadId);

        if(selectionMode)
        {
            holder.rootLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // performClick toggles first, so isChecked gives the new state and picks
                    // between adding and removing.
                    holder.checkBox.performClick();
                    if(holder.checkBox.isChecked())
                    {
                        selectedNumbers.add(threadId);
                        selectedPositions.put(position, true);
                    }
                    else
                    {
                        selectedNumbers.remove(threadId);
                        selectedPositions.put(position, false);
                    }

                    // Rebinds every row so the checkboxes reflect selectedPositions.
                    notifyDataSetChanged();
                }
            });
        }
        else
        {
            // A row bound during selection mode drops its toggle and leaves taps to the list again.
            holder.rootLayout.setOnClickListener(null);
            holder.rootLayout.setClickable(false);
        }

            // Both tasks start on every bind and write to this holder when they finish, off the UI
            // thread, unless the row has since been bound to other recipients (kept in the tag).
            holder.nameView.setTag(holderInfo.recipientIds);
            // Executing with an empty String[] meets the cast in doInBackground; the task reads
            // its ids from the constructor argument.
            new NameLoadTask(context, holderInfo.recipientIds, holder).execute(new String[0]);

        new PhotoLoadTask(context, holderInfo.recipientIds, holder).execute(new String[0]);

            // A null snippet shows as empty text instead of the text left from a recycled row.
            holder.bodyView.setText(holderInfo.snippet != null ? holderInfo.snippet : "");


            // Shows only a 12-hour time with a US AM/PM marker, so 14:05 becomes "02:05 PM", with
            // no date.
            holder.timeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(holderInfo.date));

            // One listener serves the name, body, time and photo views, and tells them apart by
            // view id. Addresses and names are resolved again each time it is clicked.
            final View.OnClickListener clickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Addresses are resolved again at click time, skipping empty tokens from
                    // leading whitespace. A blank address becomes "Unknown".
                    final String[] ids = holderInfo.recipientIds.split("\\s+");
                    ArrayList<String> names = new ArrayList<>();

                    final ArrayList<String> numbers = new ArrayList<>();
                    for(int i=0; i<ids.length; i++)
                    {
                        if(!TextUtils.isEmpty(ids[i]))
                            numbers.add((!holderInfo.getCanonicalAddress(Integer.parseInt(ids[i]), context).replaceAll("\\s+", "").equals("") ? holderInfo.getCanonicalAddress(Integer.parseInt(ids[i]), context).replaceAll("\\s+", "") : "Unknown"));
                    }

                    // Names are added in the same order as numbers, so names.get(i) belongs to
                    // numbers.get(i) when both are passed to the listener.
                    for(String num : numbers)
                    {
                        if(!num.equals(""))
                        {
                            names.add(ContactHelper.getContactName(context, num));
                        }
                        else
                            names.add("Unknown");
                    }

                    switch (v.getId())
                    {
                        case R.id.tvTime:
                        case R.id.tvName:
                        case R.id.tvBodyMsg:
                            Log.d("testing", "initial screen load");

                            // The conversation is loaded through ContactHelper before the listener
                            // is told which thread was selected.
                            ContactHelper.loadConversation(context, holderInfo.threadId);

                            MessageListAdapter.this.listener.onConversationSelected(threadId,names, numbers);
                            break;

                        case R.id.profile_image:
                            // Only the first participant's address is used for the photo action,
                            // even in a group thread.
                            final String num = numbers.get(0);

                            // Addresses that do not match the phone pattern, such as "Unknown" or
                            // an email address, fall through to break with no action.
                            if (Patterns.PHONE.matcher(num).matches())
                            {
                                String contactId = ContactHelper.getContactId(context,num);

                                // A known contact is opened directly; an unknown number leads to a
                                // prompt offering to add it.
                                if (contactId != null)
                                {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                                    i.setData(uri);
                                    context.startActivity(i);
                                }
                                else
                                {
                                    // create a dialog that asks whether or not
                                    // the user would like to add the contact
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                    builder.setMessage("Would you like to add " + num + " to your contacts?");
                                    builder.setCancelable(true);
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // Opens the contact insert screen with the phone
                                            // number already filled in.
                                            Intent intent = new Intent(Intent.ACTION_INSERT);
                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, num);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                            context.startActivity(intent);
                                        }
                                    });

                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.cancel();
                                        }
                                    });

                                    builder.create().show();
                                }
                            }
                            break;

                    }
                }
            };

            // The listeners are set again on every bind, so a recycled row acts on its current
            // thread and not the one it showed before.
            holder.nameView.setOnClickListener(clickListener);
            holder.bodyView.setOnClickListener(clickListener);
            holder.timeView.setOnClickListener(clickListener);
            holder.photoView.setOnClickListener(clickListener);

    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }
}
