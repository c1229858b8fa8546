/*
 * Handles the second registration step. It subscribes to registration events while alive, sends
 * the trimmed code through transport, and handles the outcome in onSyncAborted on the UI thread.
 * Subscribing in onCreate and unsubscribing in onDestroy keeps the transport from calling a
 * destroyed screen.
 */
package com.telmerex.mobile.app.eka.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telmerex.mobile.app.eka.R;

import sdk.model.OperationResult;

/**
 * Takes the confirmation code that the backend sent by SMS or e-mail and submits it. A confirmed
 * registration is stored and the user returns to MainActivity.
 */
public class ConfirmRegistrationCodeActivity extends BaseTelmerexActivity {

    private Intent mainIntent = null;

    @Override
    protected String getLogTag() {
        return ConfirmRegistrationCodeActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_confirm_registration_code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transport.subscribeRegistrationEvents(this);
        mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes the screens above it, so
        // the registration screens do not stay on the back stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final EditText codeInput = findViewById(R.id.codeBox);
        Button confirmButton = findViewById(R.id.confirm_code_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                // A blank or whitespace-only code is ignored without feedback.
                if (code.length() > 0) {
                    transport.confirmRegistration(code);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (transport != null) {
            transport.unsubscribeRegistrationEvents(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSyncAborted(final OperationResult result) {
        // The result may arrive off the UI thread, and dialogs must be shown on it, hence
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (result.isOk()) {
                    // The flag is saved before the dialog appears, so registration counts as done
                    // even if the user leaves without dismissing it.
                    settings.putBoolean("Registration Status", true);
                    showMessageDialog(ConfirmRegistrationCodeActivity.this, R.string.msg_registration_complete_title,
                            R.string.msg_registration_complete_text, mainIntent);
                } else {
                    showResultErrorDialog(ConfirmRegistrationCodeActivity.this, result);
                }
            }
        });
    }
}
