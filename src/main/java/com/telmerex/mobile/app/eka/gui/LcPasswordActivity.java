/*
 * Reads the prompt text, keyboard kind and interface name from the launching intent's extras when
 * the screen is created. The interface is resolved once there and captured by the OK button's
 * listener. On OK the listener sends the typed password as UTF-8 bytes through the inherited
 * transport, then closes the screen.
 */
package com.telmerex.mobile.app.eka.gui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerex.mobile.app.eka.R;

import java.nio.charset.StandardCharsets;

import sdk.model.InterfaceType;

/**
 * Answers a reader's password request: shows the prompt from the extras and sends the entered
 * password on the interface the request came from.
 */
public class LcPasswordActivity extends BaseTelmerexActivity {

    @Override
    protected String getLogTag() {
        return LcPasswordActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lc_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String keyboardType = getIntent().getStringExtra("KeyboardType");
        String message = getIntent().getStringExtra("PasswordServiceMessage");
        final InterfaceType interfaceType = findInterface(getIntent().getStringExtra("WirelessInterfaceType"));

        TextView prompt = findViewById(R.id.password_message);
        prompt.setText(message);

        final EditText passwordInput = findViewById(R.id.passwordBox);
        // Any value starting with "number", in any letter case, such as "numberPassword", selects
        // the numeric password keyboard. A missing extra or any other value gets the text password
        // keyboard.
        if (keyboardType != null && keyboardType.toLowerCase().startsWith("number")) {
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        Button okButton = findViewById(R.id.password_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The bytes are UTF-8, so a non-ASCII character counts as several bytes; "é"
                // becomes two.
                byte[] password = passwordInput.getText().toString().getBytes(StandardCharsets.UTF_8);
                transport.sendPassword(password, interfaceType);
                // finish runs as soon as sendPassword returns, so the screen closes whatever the
                // send's outcome.
                finish();
            }
        });
    }

    /**
     * Compares the extra with each constant's getName exactly, letter case included. A null or
     * unknown name yields null, and that null is handed to sendPassword as it is.
     */
    private static InterfaceType findInterface(String name) {
        for (InterfaceType type : InterfaceType.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
