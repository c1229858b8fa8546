/*
 * Runs phone-number registration: the embedded fragment reports the entered number, which is saved
 * in settings under "Registration Identifier" and passed to transport.registerDevice with
 * SecurityCategory.PHONE while a progress dialog shows. Registration events are subscribed in
 * onCreate and unsubscribed in onDestroy. onSyncProgress dismisses the dialog and either opens
 * ConfirmRegistrationCodeActivity on success or shows an error dialog on failure.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.telmerex.mobile.app.eka.R;

import sdk.model.OperationResult;
import registration.SecurityCategory;

public class PhoneRegistrationActivity
        extends BaseTelmerexActivity
        implements PhoneNumberFragment.OnRegisterClickedListener {


  /**
   * Created in onCreate; showProgress, openConfirmation and handleRegistrationError all assume it
   * exists, so clicks and sync callbacks must come after onCreate.
   */
  private ProgressDialog progressDialog;
  private Intent confirmIntent=null;
  private Context context;

  @Override
  public void onSyncStarted() {
  }

  @Override
  protected String getLogTag() {
    return PhoneRegistrationActivity.class.getSimpleName();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_phone_registration;
  }

  @Override
  public void onSyncFinished(OperationResult result) {
  }

  @Override
  public void onSyncAborted(OperationResult result) {
    result.isOk();
  }

    @Override
    public void onSyncPaused(OperationResult result) {
    }

    @Override
    public void onSyncProgress(OperationResult result) {
        if (result.isOk()) {
            openConfirmation();
        }
        else {
            reportFailure(result);
        }
    }

    /**
     * hides progress dialog and prompts confirmation activity
     */
    private void openConfirmation() {
        progressDialog.dismiss();
        startActivity(confirmIntent);
    }

    private void showProgress() {
        progressDialog.show();
    }
  @Override
  public void onRegisterClicked(String number) {

    // Save registration identifier
    settings.putString("Registration Identifier", number);
        // The Thread is used only as a Runnable: runOnUiThread calls its run() directly, and since
        // a click already arrives on the UI thread, the dialog shows before registerDevice is
        // called and no new thread starts.
        runOnUiThread(new Thread(()->showProgress()));
        transport.registerDevice(number, SecurityCategory.PHONE);
    }


	/* Lifecycle callbacks start here */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Subscribing registers this activity for the onSync callbacks; the confirm intent and the
    // dialog are built right after, still inside onCreate.
    transport.subscribeRegistrationEvents(this);
    confirmIntent=new Intent(this, ConfirmRegistrationCodeActivity.class);

    progressDialog=createRegistrationProgressDialog(this);
    showInfoDialog( this,R.string.msg_registration_step1_phone);
    context = this;
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_phone_registration, menu);
		return true;
	}

    @Override
    public void onDestroy() {
        if(transport != null)
        transport.unsubscribeRegistrationEvents(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the consent dialog is requested each time the screen returns to
        // the foreground.
        showGdprConsentDialog(this);
    }


    private void handleRegistrationError(OperationResult result){
            progressDialog.dismiss();
            showResultErrorDialog(context, result);
    }

    private void reportFailure(OperationResult result) {
        runOnUiThread(new Thread(() -> handleRegistrationError(result)));
    }

}
