/*
 * Shows a contact screen where the user writes a message and sends it through an email app.
 * onCreateView inflates the layout and keeps its root. onViewCreated then looks up the input
 * layout, message field and send button and registers the fragment as their listener. It then
 * applies the dark theme, the ad-free margins and the input styling, in that order. A click on
 * send checks the trimmed text, shows an inline error if it is empty, and otherwise hands a mailto
 * intent to whatever app can take it. Typing clears that error, and appendToMessage lets callers
 * add text to the field.
 */
package com.evvira.rnf.avatxt.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;

/**
 * The fragment is its own listener, so send clicks and edits to the message field arrive at the
 * methods at the bottom of the class.
 */
public class ContactFragment extends BaseFragment implements TextWatcher, View.OnClickListener
{
    private TextInputLayout emailLayout;
    private AppCompatEditText messageField;
    private AppCompatButton sendButton;

    /**
     * Set in onCreateView; applyDarkTheme paints this field, not its parameter, so it must be set
     * before onViewCreated runs.
     */
    private View rootView;

    /**
     * Resets the layout of the send button in the event advertisements have been removed.
     */
    private void adjustLayoutForRemovedAds()
    {
        // The cast throws ClassCastException if the host activity is not MainActivity; when
        // "closed_ads" is purchased, the button keeps full width but loses its margins.
        if (((MainActivity) getActivity()).isPurchased("closed_ads"))
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(0, 0, 0, 0);

            sendButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sends an email based on the users written content.
     */
    private void sendEmail()
    {
        // getCurrentFocus can return null, and calling getWindowToken on null would throw, so the
        // keyboard is hidden only when some view has focus.
        if(getActivity().getCurrentFocus() != null)
            // close keyboard if its open.
            ContactHelper.hideKeyboard(getContext(), getActivity().getCurrentFocus().getWindowToken());

        AppCompatEditText text = (AppCompatEditText) getView().findViewById(R.id.edtText);
        // Trimming makes a message of only spaces count as empty; the email body on the line that
        // adds EXTRA_TEXT still uses the untrimmed text.
        String question = text.getText().toString().trim();

        if(question.length() == 0)
        {
            // The error shows on the input layout and stays until the next edit, when
            // onTextChanged clears it.
            emailLayout.setError("Please enter your views!");
            text.requestFocus();
            return;
        }

        // ACTION_SENDTO with bare "mailto:" data matches only apps that handle mail addresses; the
        // recipient comes from a string resource.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.contact_support_email)});
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());

        // resolveActivity returns null when no app accepts the intent; checking first keeps
        // startActivity from throwing ActivityNotFoundException.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity(sendIntent);
        }
        else
        {
            // advise the user that they don't have an email set up.
            Toast.makeText(getActivity(), "There is no email client available on your device.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the input styling to the message field.
     */
    private void styleMessageField(Context context)
    {
        ContactHelper.configureInput(context, messageField);
    }

    private void applyDarkTheme(View rootView)
    {
        // check theme
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // The preference defaults to false, so the layout keeps its own colors until dark theme is
        // switched on.
        boolean darkTheme = appSettings.getPreferences().getBoolean(
                "com.evvira.rnf.avatxt.DARK_THEME", false);

        LinearLayout sendToCardView = (LinearLayout) rootView.findViewById(R.id.sendToCardView);
        LinearLayout writeViewsLayout = (LinearLayout) rootView.findViewById(R.id.writeViewsLayout);

        TextView sendTo = (TextView)rootView.findViewById(R.id.tvSendTo);
        TextView supportAva = (TextView)rootView.findViewById(R.id.tvSupportAVA);

        // modify specific elements if the dark theme is set
        if (darkTheme)
        {
            // main background
            this.rootView.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));

            // card views
            sendToCardView.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));
            writeViewsLayout.setBackgroundColor(Color.parseColor(getContext().getString(R.string.dark_theme_darkest_shade)));

            // text fields
            messageField.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            // A TextInputLayout hint cannot be recolored here through a normal setter, so this
            // goes through the reflection in setHintTextColor.
            this.setHintTextColor(Color.parseColor(getContext().getResources().getString(R.string.light_gray_hint_text)));

            sendTo.setTextColor(Color.parseColor(getContext().getResources().getString(R.string.light_gray_hint_text)));
            supportAva.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
        }
    }

    /**
     * Since we are using a TextInputLayout, in order for its hint to change in color
     * we have to use some reflection.
     */
    private void setHintTextColor(int color)
    {
        // If the private field or method is missing in the support library in use, the exception
        // is caught and printed, and the hint keeps its old color.
        try
        {
			/* Get the field mFocusedTextColor from the TextInputLayout class*/
            java.lang.reflect.Field mFocusedTextColorField =
                    emailLayout.getClass().getDeclaredField("mFocusedTextColor"); // honestly we need a cleaner way to do this :(

            mFocusedTextColorField.setAccessible(true);

            // One empty state set matches every view state, so the single color below applies
            // whether or not the field has focus.
            int[][] states = new int[][]{
                    new int[]{}
            };

            int[] colors = new int[]{
                    color
            };

			/* To create a Color State List from an array of colors*/
            ColorStateList hintColors = new ColorStateList(states, colors);

            mFocusedTextColorField.set(emailLayout, hintColors);

			/* get the updateLabelState() method and invoke*/

            java.lang.reflect.Method updateLabelState =
                    emailLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);

            updateLabelState.setAccessible(true);
            // Calling updateLabelState(true) makes the label redraw at once with the replaced
            // color instead of waiting for the next focus change.
            updateLabelState.invoke(emailLayout, true);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // reflect the title to the user.
        setTitleResource(R.string.screen_contact);

        // inflate the fragment into the display frame
        rootView = inflater.inflate(R.layout.fragment_contactus, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must come before applyDarkTheme and styleMessageField, which use
        // messageField and emailLayout.
        emailLayout = (TextInputLayout) view.findViewById(R.id.til);
        messageField = (AppCompatEditText) view.findViewById(R.id.edtText);
        sendButton = (AppCompatButton) view.findViewById(R.id.send);

        sendButton.setOnClickListener(this);
        messageField.addTextChangedListener(this);

        applyDarkTheme(view);

        // redistribute the elements accordingly if ads were removed
        adjustLayoutForRemovedAds();

        // apply appropriate theme to text input
        styleMessageField(getContext());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){ }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        // Any edit clears an earlier "enter your views" error, even one that leaves the field
        // empty.
        emailLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable editable){ }

    public void appendToMessage(String messageToPost)
    {
        String value = messageField.getText().toString();

        // Existing text gets the new text added after it, so "Hi" plus " there" gives "Hi there";
        // an empty field is just set to the new text.
        if(value != null && !value.equalsIgnoreCase(""))
        {
            value += messageToPost;
            messageField.setText(value);
        }
        else
        {
            messageField.setText(messageToPost);
        }

        // This moves the cursor to the end of the combined text so the user keeps typing after
        // what was appended.
        messageField.setSelection(messageField.getText().toString().length());
    }

    @Override
    public void onClick(View view)
    {
        // Only the send button registers this listener, so every click here means sending.
        sendEmail();
    }
}
