/*
 * Runs a text editor screen whose text comes either from a file path passed in the arguments or
 * from a draft kept in default SharedPreferences. The public field text mirrors the editor
 * content: onTextChanged, insertText and the delete-word icon all update it, and insertText reads
 * it when splicing at the cursor. updateEditorIcon appends a tappable icon after non-blank text,
 * and tapping it drops the last word. Saving turns newlines into "<br />" and readFile turns them
 * back. onPause stores the editor content as the draft, and onViewCreated restores it when no file
 * path was given.
 */
package com.evvira.rnf.avatxt.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.skyfishjy.library.RippleBackground;
import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.utils.AppSettings;
import com.evvira.rnf.avatxt.utils.ContactHelper;
import com.evvira.rnf.avatxt.utils.DialogUtils;
import com.evvira.rnf.avatxt.utils.StorageFileWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WordPadFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    private EditText editText;
    private int requestCode = 101;
    private ViewAnimator animator;
    private TextView errorView;
    private Dialog alertDialog;
    private RippleBackground rippleBackground;
    private FABProgressCircle fabProgress;
    private View tutorialView;
    private SharedPreferences prefs;
    private String savedTextKey = "savedText";
    /**
     * Set from the "savedfilepath" argument. An empty string means no file is open, which decides
     * whether onViewCreated restores the draft and whether save or clear deletes a file.
     */
    public String filePath = "";
    public String text;
    public boolean saveEnabled = true;
    /**
     * Stays true only while insertText is running.
     */
    public boolean isInserting = false;

    /**
     * Stops the ripple animation, if the dialog views were bound, and also closes whatever dialog
     * DialogUtils tracks.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (rippleBackground != null) {
                rippleBackground.stopRippleAnimation();
            }
            DialogUtils.dismissDialog();
        }
    };

    public static final int getScreenWidth(WindowManager wm) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * The span text is a space plus the label. The image covers that first space, and a click
     * handler on the same character removes the last word. Example: "hello world " splits into
     * ["hello", "world"], because split drops trailing empty strings. Removing the last entry and
     * adding a space after each kept word gives "hello ", and updateEditorIcon then adds the icon
     * again.
     */
    private SpannableString createIconSpan(String label, int drawable) {
        Drawable d = ContextCompat.getDrawable(getContext(), drawable);
        // The icon is drawn in a fixed 40x40 pixel box, so its size does not follow screen
        // density.
        d.setBounds(0, 0, 40, 40);
        ImageSpan myImageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        String tempSt = " " + label;
        SpannableString ss = new SpannableString(tempSt);

        ss.setSpan(myImageSpan, 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Tapping the icon removes the last word
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                text = editText.getText().toString();
                String[] txtChange = text.split(" ");
                ArrayList<String> strs = new ArrayList<String>(Arrays.asList(txtChange));

                // A single token means only one word is left, so the whole editor is cleared and
                // no icon is added again.
                if (strs.size() == 1) {
                    text = "";
                    editText.setText(text);
                } else {
                    strs.remove(strs.size() - 1);
                    text = "";
                    for (String txt : strs) {
                        if (txt.equals(strs.indexOf(strs.size()))) {
                            text += txt;
                        } else {
                            text += txt + " ";
                        }
                    }

                    editText.setText(text);
                    updateEditorIcon();
                }
            }
        }, 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ClickableSpan only gets taps when the TextView uses LinkMovementMethod; without it the
        // icon would not respond.
        editText.setMovementMethod(LinkMovementMethod.getInstance());

        return ss;
    }

    private void applyDarkTheme() {
        boolean darkTheme = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);

        if (darkTheme) {
            editText.setBackgroundColor(Color.parseColor(getContext().getResources().getString(R.string.bg_dark_theme)));
            editText.setTextColor(Color.parseColor(getContext().getString(R.string.dark_theme_regular_text)));
            editText.setHintTextColor(Color.parseColor(
                    getContext().getResources().getString(R.string.light_gray_hint_text)));
        }
    }

    /**
     * Builds a dialog that cannot be cancelled and has no title or background, sized to a square
     * of screen width divided by 1.2. For example, a screen 1080 pixels wide gives a 900x900
     * window. requestFeature has to run before setContentView, or Android throws.
     */
    private void setupDialog() {
        int screenWidth = getScreenWidth(getActivity().getWindowManager());
        alertDialog = new Dialog(getActivity());
        alertDialog.setCancelable(false);
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.view_alert_dialog);
        alertDialog.getWindow().setLayout((int) (screenWidth / 1.2), (int) (screenWidth / 1.2));
        animator = (ViewAnimator) alertDialog.findViewById(R.id.animator);
        rippleBackground = (RippleBackground) alertDialog.findViewById(R.id.content);
        errorView = (TextView) alertDialog.findViewById(R.id.error);
        alertDialog.setOnDismissListener(dismissListener);
    }

    /**
     * Returns the flag as it was before this call, so it is false on the first run. That first
     * time it also saves the flag and shows the tutorial overlay, which hides on its first touch.
     * onTouch returns false, so the touch still goes through to the views underneath. The flag
     * lives in the activity's own private preferences file, not in the default preferences.
     */
    private boolean checkFirstRun() {
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore", false);

        if (!ranBefore) {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.commit();
            tutorialView.setVisibility(View.VISIBLE);
            tutorialView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tutorialView.setVisibility(View.INVISIBLE);
                    return false;
                }
            });
        }
        return ranBefore;
    }

    private void setupEditor(Context context) {
        ContactHelper.configureInput(context, editText);
        editText.setMinLines(22);
        boolean keyboardEnabled = AppSettings.getInstance(getContext())
                .getPreferences()
                .getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true);

        // ENABLE_KEYBOARD defaults to true here. When it is on, the cursor is shown, the editor
        // takes focus and the cursor moves to the end of the text.
        if (keyboardEnabled) {
            editText.setCursorVisible(true);
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    //These are the standard Fragment methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setTitleResource(R.string.screen_word_pad);
        View view = inflater.inflate(R.layout.fragment_wordpad, container, false);
        return view;
    }

    /**
     * Joins every line with one space, so real line breaks in the file are lost, and then turns
     * each "<br />" back into "\n". If an IOException happens, it returns whatever was read up to
     * that point, or an empty string. The reader is closed in finally either way.
     */
    public String readFile() {
        BufferedReader br = null;
        StringBuilder content = new StringBuilder();
        Environment.getExternalStorageDirectory();
        File file = null;

        try {
            file = new File(filePath);
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                content.append(line);
                content.append(' ');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String filteredString = content.toString()
                .replace("<br />", "\n")
                .toString();

        return filteredString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getString returns null when the key is missing, which would replace the empty default of
        // filePath.
        if (getArguments() != null) {
            Bundle data = getArguments();
            filePath = data.getString("savedfilepath");
        }
        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setTitle(getClass().getSimpleName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_word_pad, menu);
        MenuItem item = menu.findItem(R.id.add);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The dialog and tutorialView must be bound before checkFirstRun, which uses tutorialView.
        setupDialog();
        tutorialView = view.findViewById(R.id.tutorialView);

        if (checkFirstRun()) {
            tutorialView.setVisibility(View.INVISIBLE);
        }
        editText = (EditText) view.findViewById(R.id.edtTxt);

        // The text is set before the TextWatcher is added, so loading it does not fire
        // onTextChanged. The updateEditorIcon call further down does fire it.
        if (filePath.length() == 0) {
            editText.setText(prefs.getString(savedTextKey, ""));
        } else {
            editText.setText(readFile());
        }
        editText.addTextChangedListener(this);
        fabProgress = (FABProgressCircle) view.findViewById(R.id.fabProgressCircle);
        applyDarkTheme();
        setupEditor(getContext());
        updateEditorIcon();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        StorageFileWriter fh;

        switch (item.getItemId()) {
            case R.id.add:
                this.saveDocument();
                break;

            // When a file is open, that file is deleted and filePath is reset before the editor is
            // cleared, so clearing also removes the saved copy.
            case R.id.clear:
                if (filePath.length() != 0) {
                    fh = new StorageFileWriter(this.editText.getText().toString(), getContext());
                    fh.deleteFile(this.filePath);
                    filePath = "";
                    Toast.makeText(getContext(), "Deleted previous opened file.", Toast.LENGTH_SHORT).show();
                }
                this.editText.setText("");
                break;

            default:
                // Returning false lets other handlers process menu items this fragment does not
                // know.
                result = false;
                break;
        }
        return result;
    }

    /**
     * Does nothing and returns false when the text is blank. Otherwise any file opened earlier is
     * deleted first, so the new save replaces it rather than sitting beside it.
     */
    public boolean saveDocument() {
        boolean actionTaken = false;
        String textContent = editText.getText().toString().trim();

        if (textContent.length() > 0) {
            //saving as user text file
            textContent = editText.getText().toString().replaceAll("\\n", "<br />");
            final StorageFileWriter fh = new StorageFileWriter(textContent, getContext());

            if (filePath.length() != 0) {
                fh.deleteFile(filePath);
                filePath = "";
            }
            fh.selectStorageRoot();

            // The editor is emptied before the draft is written, so the stored draft is an empty
            // string and a later onViewCreated starts blank.
            editText.setText("");
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString(savedTextKey, editText.getText().toString());
            edit.apply();
            actionTaken = true;
        }
        return actionTaken;
    }

    /**
     * Adds the white or black back icon, chosen by the dark-theme preference, after text that is
     * not blank. setText fires onTextChanged, so text then includes the icon's space character.
     */
    public void updateEditorIcon() {
        String textContent = editText.getText().toString().trim();

        if (textContent.length() > 0) {
            text = editText.getText().toString();
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder();
            ssbuilder.append(editText.getText());
            boolean darkTheme = AppSettings.getInstance(getContext()).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);

            if (darkTheme) {
                ssbuilder.append(createIconSpan("", R.mipmap.ic_wordpad_back_white));
            } else {
                ssbuilder.append(createIconSpan("", R.mipmap.ic_wordpad_back_black));
            }
            editText.setText(ssbuilder);
        }
    }

    public String getText() {
        return this.editText.getText().toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onStop() {
        // Closes this fragment's dialog and the one DialogUtils tracks, so neither outlives the
        // stopped screen.
        alertDialog.dismiss();
        DialogUtils.dismissDialog();
        super.onStop();
    }

    /**
     * Puts the button text into the editor and then moves the cursor to the end. An empty editor
     * just gets btnText. When the trailing icon is present, the text ends in its space, so the
     * "last word" is empty and btnText is simply added at the end.
     */
    public void insertText(String btnText) {
        isInserting = true;
        String currentText = editText.getText().toString();

        if (currentText != null && !currentText.equalsIgnoreCase("")) {
            boolean disableKeyboard = AppSettings.getInstance(getContext())
                    .getPreferences()
                    .getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false);

            // ENABLE_KEYBOARD defaults to false here. When it is false, a cursor strictly inside
            // the text makes btnText get inserted at the cursor.
            if (!disableKeyboard) {
                // This check uses the cached text field, not currentText. Example: with "hello
                // world" and the cursor at 5, inserting "big" gives "hello big world". Trimming
                // and replacing double spaces then remove the extra spacing.
                if (editText.getSelectionStart() > 0 && editText.getSelectionStart() < text.length()) {
                    StringBuilder strBuilded = new StringBuilder(text);
                    strBuilded.insert(editText.getSelectionStart(), " " + btnText);
                    text = strBuilded.toString();
                    text = text.trim();
                    text = text.replace("  ", " ");
                    editText.setText(text);
                } else {
                    text = currentText;
                    // Replaces the partial word after the last space. For example, "hello wor"
                    // with "world" becomes "hello world". When there is no space, lastIndexOf
                    // gives -1, so the whole text is replaced.
                    String word = text.substring(text.lastIndexOf(" ") + 1);
                    text = text.substring(0, text.length() - word.length());
                    text += btnText;
                    text = text.trim();
                    text = text.replace("  ", " ");
                    editText.setText(text);
                }
            } else {
                text = currentText;
                String wordAux = text.substring(text.lastIndexOf(" ") + 1);
                text = text.substring(0, text.length() - wordAux.length());
                text += btnText;
                text = text.trim();
                text = text.replace("  ", " ");
                editText.setText(text);
            }
        } else {
            text = btnText;
            editText.setText(btnText);
        }

        editText.setSelection(editText.getText().toString().length());
        updateEditorIcon();
        isInserting = false;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the shared text field in step with every edit, including ones made by setText.
        text = editText.getText().toString();

        boolean keyboardEnabled = AppSettings.getInstance(getContext())
                .getPreferences()
                .getBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true);

        if (keyboardEnabled) {
            editText.setCursorVisible(true);
            editText.requestFocus();
        }
    }

    /**
     * Saves the current editor content as the draft, which onViewCreated reads back when no file
     * path was given.
     */
    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(savedTextKey, editText.getText().toString());
        edit.apply();
    }
}
