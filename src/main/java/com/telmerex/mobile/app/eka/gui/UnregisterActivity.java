/*
 * Unregisters the device once the user confirms in UnregisterFragment. When transport is started
 * and registered, onConfirmClicked shows a progress dialog and stops it, and the activity then
 * waits for onSyncPaused. An OK result clears the stored registration status and the cards and
 * shows a message leading to MainActivity; any other result shows an error dialog. The other sync
 * callbacks do nothing.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telmerex.mobile.app.eka.R;

import sdk.model.OperationResult;

public class UnregisterActivity extends BaseTelmerexActivity
        implements UnregisterFragment.OnConfirmClickedListener {

    private ProgressDialog progressDialog;
    /**
     * Carries FLAG_ACTIVITY_CLEAR_TOP; it is used both when there is nothing to unregister and
     * after the completion message.
     */
    private Intent mainIntent = null;
    private Context context;

    @Override
    protected String getLogTag() {
        return UnregisterActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_unregister;
    }

    @Override
    public void onSyncStarted() {
        // no op
    }

    @Override
    public void onSyncProgress(OperationResult operationResult) {
        // no op
    }

    @Override
    public void onSyncPaused(OperationResult operationResult) {
        if (operationResult.isOk()) {
            completeUnregistration();
        } else {
            showUnregistrationError(operationResult);
        }
    }

    @Override
    public void onSyncAborted(OperationResult syncResult) {
        // no op
    }

    @Override
    public void onSyncFinished(OperationResult operationResult) {
        // no op
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transport.subscribeRegistrationEvents(this);

        mainIntent = new Intent(this, MainActivity.class);

        // Clear the activities above MainActivity when it is started
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        progressDialog = new ProgressDialog(UnregisterActivity.this);
        progressDialog.setTitle(R.string.msg_unregistration_progress_title);
        progressDialog.setMessage(getText(R.string.msg_unregistration_progress_text));
        context = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // transport is null-checked, and the listener is removed before super.onDestroy.
        if (transport != null) {
            transport.unsubscribeRegistrationEvents(this);
        }

        super.onDestroy();
    }

    private void completeUnregistration() {
        // UnregisterFragment reads this same key to show the registration state.
        settings.putBoolean("Registration Status", false);
        nfc.clearCards();

        // runOnUiThread takes a Runnable; the Thread is never started, only its run method
        // executes, on the UI thread.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showMessageDialog(context, R.string.msg_unregistration_complete_title, R.string.msg_unregistration_complete_text, mainIntent);
            }
        }));
    }

    private void showUnregistrationError(final OperationResult syncResult) {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showResultErrorDialog(context, syncResult);
            }
        }));
    }

    @Override
    public void onConfirmClicked() {
        // Unregistration starts only when both checks pass; otherwise the user goes straight back
        // to MainActivity.
        if (transport.isStarted() && transport.isRegistered()) {
            progressDialog.show();
            transport.stop();
        } else {
            // Return to the MainActivity
            startActivity(mainIntent);
        }
    }
}
