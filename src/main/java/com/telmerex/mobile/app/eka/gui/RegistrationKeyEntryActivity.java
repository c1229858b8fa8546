/*
 * Collects a registration key typed across four text fields of four characters each, moving focus
 * between them as they fill or empty and spreading pasted text over them. Each field's TextWatcher
 * normalizes the text to upper case with letters and digits only, and rewrites the focused field
 * when normalization changed anything. submitRegistrationKey joins the fields and rejects a key
 * equal to the hint text. Otherwise it sends the key as a small JSON message through transport and
 * shows a dialog that closes the activity. Errors appear in a label that hides itself ten seconds
 * later.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmerex.mobile.app.eka.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RegistrationKeyEntryActivity extends BaseTelmerexActivity {

    private TextView errorLabel;
    /**
     * Array order is key order for both getEnteredKey and distributeKey.
     */
    private EditText[] keyFields;

    @Override
    protected String getLogTag() {
        return RegistrationKeyEntryActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_registration_key_entry;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize views and set text watcher
        keyFields = new EditText[4];
        keyFields[0] = findViewById(R.id.txtRegKey0);
        keyFields[1] = findViewById(R.id.txtRegKey1);
        keyFields[2] = findViewById(R.id.txtRegKey2);
        keyFields[3] = findViewById(R.id.txtRegKey3);
        for (EditText field : keyFields) {
            addKeyFieldWatcher(field);
        }
        errorLabel = findViewById(R.id.lblError);
        errorLabel.setVisibility(View.INVISIBLE);
        keyFields[0].requestFocus();
    }

    /**
     * setText calls made inside onTextChanged fire this watcher again on the same or another
     * field. The repeat stops because normalizeInput returns null once the text is already
     * normalized, so the nested call makes no further change.
     */
    private void addKeyFieldWatcher(final EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // We need to remove any non alphanumeric character first
                String key = normalizeInput(field.getText().toString());

                // Branches on the raw length, not the normalized one. Example: "ab-c" has length
                // 4, so the focused field becomes "ABC", and focus still moves on because that
                // field is not empty.
                switch (field.getText().length()) {
                    case 0: // All input removed, focus on previous field
                        moveFocusPrevious();
                        break;
                    case 1:
                        if (key != null) {
                            setFocusedFieldText(key);
                        }
                        break;
                    case 2:
                    case 3:
                        if(key != null) {
                            setFocusedFieldText(key);
                        }
                        break;
                    case 4: // Go to next field
                        if (key != null) {
                            setFocusedFieldText(key);
                        }
                        moveFocusNext();
                        break;
                    case 5: // Field overflowed: keep the first chunk and move the rest to the next field
                        // Splits the raw text, for example "ABCDE" into "ABCD" and "E"; the second
                        // part is then normalized when the next field's watcher fires. The last
                        // field has no next field, so there the rest is dropped.
                        List<String> keyPart = splitIntoChunks(field.getText().toString(), 4);
                        field.setText(keyPart.get(0));
                        moveFocusNext();
                        // After moveFocusNext this is the next field, or still this one when it is
                        // the last field.
                        EditText focusedField = (EditText)getCurrentFocus();
                        if (focusedField != field) {
                            focusedField.setText(keyPart.get(1));
                            focusedField.setSelection(focusedField.getText().length());
                        }
                        break;
                    default: // If a key was entered split field text and allocate chunks
                        // distributeKey fills from the first field, whichever field received the
                        // paste. Example: "abcd-efgh-ijkl-mnop" is 19 characters, normalizes to
                        // "ABCDEFGHIJKLMNOP" and lands as ABCD, EFGH, IJKL and MNOP in the four
                        // fields.
                        if(key != null) {
                            distributeKey(key);
                        }
                        else {
                            distributeKey(field.getText().toString());
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns null when normalization changed nothing, which callers read as leave the field as it
     * is. Example: "ab 1" gives "AB1", while "AB1" gives null.
     */
    private String normalizeInput(String input) {
        String corrected = stripSeparators(toUpperKey(input));
        corrected = removeInvalidCharacters(corrected);
        if (!input.equals(corrected)) {
            return corrected;
        }
        return  null;
    }

    private String getEnteredKey() {
        StringBuilder key = new StringBuilder();
        for (EditText keyFieldText : keyFields) {
            key.append(keyFieldText.getText());
        }
        return key.toString();
    }

    /**
     * Needs a focused view, whose window token is used to close the keyboard.
     */
    private void hideKeyboard() {
        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im.isAcceptingText()){
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
   /**
    * Acts only when the focused field is non-empty. With no field to the right it closes the
    * keyboard instead, so field order follows the layout's focus search.
    */
   private void moveFocusNext() {
        EditText focusedField = (EditText)this.getCurrentFocus();
        if (focusedField != null && focusedField.length() > 0) {
            EditText nextField = (EditText) focusedField.focusSearch(View.FOCUS_RIGHT);
            if (nextField != null) {
                nextField.requestFocus();
                nextField.setSelection(nextField.getText().length());
            }
            else {
                hideKeyboard();
            }
        }
    }

    /**
     * Acts only on an empty field and places the cursor at the end of the previous field's text.
     */
    private void moveFocusPrevious() {
        EditText focusedField = (EditText)this.getCurrentFocus();
        if (focusedField != null && focusedField.length() == 0) {
            EditText nextField = (EditText) focusedField.focusSearch(View.FOCUS_LEFT);
            if (nextField != null) {
                nextField.requestFocus();
                nextField.setSelection(nextField.getText().length());
            }
        }
    }

    private String stripSeparators(String key) {
        // Removes only hyphens and spaces; other separators are dropped by
        // removeInvalidCharacters, which also shows an error for them.
        return key.replaceAll("[- ]", "");
    }

    private String removeInvalidCharacters(String key) {
        StringBuilder corrected = new StringBuilder();
        for (int i = 0; i < key.length(); ++i) {
            char ch = key.charAt(i);
            // Character.isLetterOrDigit accepts Unicode letters and digits, so accented letters
            // pass as well as ASCII ones.
            if (Character.isLetterOrDigit(ch)) {
                corrected.append(ch);
            }
        }
        // A length difference means at least one character was dropped; the error is shown once
        // per call.
        if (corrected.length() != key.length()) {
            key = corrected.toString();
            showError(R.string.telmerex_connect_go_lbl_invalid_character);
        }
        return key;
    }

    private void showError(int textId) {
        errorLabel.setText(textId);
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.postDelayed(new Runnable() {

            @Override
            public void run() {
                errorLabel.setVisibility(View.INVISIBLE);
            }}, 10000);
    }

    /**
     * Neither an outside touch nor back can dismiss the dialog; only Ok closes it and the
     * activity.
     */
    private void showCompletionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.telmerex_connect_go_msg_regkey_entry_complete_title);
        builder.setMessage(R.string.telmerex_connect_go_msg_regkey_entry_complete_text);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                RegistrationKeyEntryActivity.this.finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void submitRegistrationKey (View view) {
        String registrationKey = getEnteredKey();
        // Only a key equal to the hint text takes the error branch.
        if (!registrationKey.equals(getString(R.string.telmerex_connect_go_key_hint))){
            // Construct JSON message
            JSONObject registrationKeyMessage = new JSONObject();
            try {
                registrationKeyMessage.put("version", 1);
                registrationKeyMessage.put("registrationKey", registrationKey);
                // The JSON text is sent as UTF-8 bytes; the dialog appears only if
                // sendRawLcMessage returns without throwing.
                byte[] message = registrationKeyMessage.toString().getBytes(StandardCharsets.UTF_8);
                transport.sendRawLcMessage(message);
                showCompletionDialog();
            } catch (Exception e) {
                // Any failure while building or sending keeps the fields as entered and shows the
                // send error.
                showError(R.string.telmerex_connect_go_lbl_send_failed);
            }
        }
        else{
            showError(R.string.telmerex_connect_go_lbl_invalid_key);
            // Each cleared field fires its watcher with length 0, which moves focus left; focus is
            // then set back on the first field.
            for (EditText keyFieldText : keyFields) {
                keyFieldText.setText("");
            }
            keyFields[0].requestFocus();
        }
    }

    /**
     * Chunks beyond the fourth are dropped, and fields past the last chunk keep their text.
     * Example: "ABCDEF" gives ABCD and EF, leaving the third and fourth fields unchanged.
     */
    private void distributeKey(String key) {
        List<String> keyChunks = splitIntoChunks(key, 4);
        if (keyChunks.size() > keyFields.length) {
            keyChunks.subList(keyFields.length, keyChunks.size()).clear();
        }
        for(int i = 0; i < keyChunks.size(); ++i) {
            EditText view = keyFields[i];

            if(view != null) {
                view.setText(keyChunks.get(i));
                view.setSelection(keyFields[i].getText().length());
            }
        }
    }

    private List<String> splitIntoChunks(String in, int chunkSize) {
        // Ceiling division. Example: length 10 and size 4 give (10+3)/4 = 3 chunks of 4, 4 and 2
        // characters; an empty string gives none.
        int numChunks = (in.length() + chunkSize - 1)/ chunkSize;
        List<String> chunks = new ArrayList<>(numChunks);
        for (int cnt = 0; cnt <  in.length(); cnt += chunkSize) {
            chunks.add(in.substring(cnt, Math.min(in.length(), cnt + chunkSize)));
        }
        return chunks;
    }

    private String toUpperKey(String input) {
        // Locale.ROOT keeps upper-casing independent of the device locale, such as the Turkish
        // dotted and dotless i.
        return input.toUpperCase(Locale.ROOT);
    }

    /**
     * Writes to whatever view has focus, which can differ from the field whose watcher called it.
     */
    private void setFocusedFieldText(String text) {
        EditText focusedField = (EditText)this.getCurrentFocus();
        if (focusedField != null) {
            focusedField.setText(text);
            focusedField.setSelection(focusedField.getText().length());
        }
    }
}
