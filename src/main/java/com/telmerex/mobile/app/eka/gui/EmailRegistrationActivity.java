/*
 * Handles the first e-mail registration step. It subscribes to registration events, sends the
 * address through transport.registerDevice with the EMAIL category, and waits behind a progress
 * dialog until onSyncProgress delivers the outcome. The subscription lasts from onCreate to
 * onDestroy.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telmerex.mobile.app.eka.R;

import registration.SecurityCategory;

import sdk.model.OperationResult;

/**
 * Registers an e-mail address, like PhoneRegistrationActivity does for a phone number. Success
 * opens ConfirmRegistrationCodeActivity; failure shows the result in an error dialog.
 */
public class EmailRegistrationActivity extends BaseTelmerexActivity {

    private ProgressDialog progressDialog;
    private Intent confirmIntent = null;

    @Override
    protected String getLogTag() {
        return EmailRegistrationActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_email_registration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transport.subscribeRegistrationEvents(this);
        confirmIntent = new Intent(this, ConfirmRegistrationCodeActivity.class);
        progressDialog = createRegistrationProgressDialog(this);
        // The instruction dialog is shown on every creation, including after a configuration
        // change.
        showInfoDialog(this, R.string.msg_registration_step1_email);

        final EditText emailInput = findViewById(R.id.emailBox);
        Button registerButton = findViewById(R.id.register_email_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String email = emailInput.getText().toString().trim();
                if (email.length() > 0) {
                    // The address is saved before the request, so it stays stored even if
                    // registration then fails. Only an empty field is rejected; the format is not
                    // checked.
                    settings.putString("Registration Identifier", email);
                    progressDialog.show();
                    transport.registerDevice(email, SecurityCategory.EMAIL);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the consent dialog appears again each time the screen returns
        // to the foreground.
        showGdprConsentDialog(this);
    }

    @Override
    public void onDestroy() {
        if (transport != null) {
            transport.unsubscribeRegistrationEvents(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSyncProgress(final OperationResult result) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The progress dialog closes first on both outcomes. The work runs on the UI
                // thread because the callback may come from another thread.
                progressDialog.dismiss();
                if (result.isOk()) {
                    startActivity(confirmIntent);
                } else {
                    showResultErrorDialog(EmailRegistrationActivity.this, result);
                }
            }
        });
    }
}
