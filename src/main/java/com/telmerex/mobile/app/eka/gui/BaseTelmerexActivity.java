/*
 * Base activity for the app's screens. onCreate inflates the subclass layout, fetches the
 * transport, settings and card-manager singletons, and builds an SdkController whose four
 * permission launchers it registers. Every SDK and listener callback has an empty body, so
 * subclasses override only what they need. The four permission results are handled here, and each
 * one, when granted, starts the reader or activates a BLE interface. The remaining helpers log
 * through SdkLogger under the subclass tag and build alert dialogs for errors, for messages and
 * for a GDPR consent prompt whose acceptance is stored in SettingsStore. onCreate must run before
 * any helper, since transport, settings and sdk stay null until then.
 */
package com.telmerex.mobile.app.eka.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.telmerex.mobile.app.eka.R;

import java.util.UUID;

import app.sdk2.CardManager;
import app.sdk2.SdkCallback;
import app.sdk2.SdkController;
import app.sdk2.SdkLogger;
import app.sdk2.SdkWrapper;
import app.sdk2.SettingsStore;

import sdk.listeners.AdvertiseListener;
import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

import sdk.model.ActivationState;
import sdk.model.Card;
import sdk.model.CardEvent;
import sdk.model.CardState;
import sdk.model.ErrorInfo;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.ReaderFrame;

/**
 * Subclasses supply the layout and log tag through the two abstract methods and can override any
 * of the empty callback bodies below one by one.
 */
public abstract class BaseTelmerexActivity
    extends androidx.appcompat.app.AppCompatActivity  implements SdkCallback, AdvertiseListener, ScanListener, ConnectListener, FileListener, EventInfo, ListenerInfo
{
  /**
   * Package-private, unlike the other fields; every log helper in this class writes through this
   * singleton.
   */
  final SdkLogger             logger    = SdkLogger.getInstance();
  /**
   * Private, so subclasses reach the permission requests only through startReader,
   * requestBluetoothPermissions and requestBlePeripheral.
   */
  private SdkController       sdk = null;
  /**
   * Filled from getLogTag() at the end of onCreate and null before that.
   */
  protected String            logTag   = null;
  protected SettingsStore     settings = null;
  protected SdkWrapper        transport = null;
  protected CardManager       nfc = null;

  @Override
  public void onSyncProgress(OperationResult result) {

  }

  @Override
  public void onCardUpdated(Card card, InterfaceType interfaceType) {

  }

  @Override
  public void onCardStatusChanged(Card card, InterfaceType interfaceType) {

  }

  @Override
  public void onCardEvent(CardEvent cardEvent, Card card, InterfaceType interfaceType) {
  }

  @Override
  public void onCardNotified(CardEvent cardEvent, Card card, InterfaceType interfaceType) {
  }

  @Override
  public void onConnected(long timestamp, CardState cardState, int eventId, UUID sourceId, InterfaceType interfaceType) {
  }

  @Override
  public void onActivationChanged(InterfaceType interfaceType, ActivationState activationState) {


  }

  @Override
  public void onSyncStarted() {


  }

  @Override
  public void onLcMessageReceived(byte[] data, FileKeyMode keyMode, InterfaceType interfaceType) {

  }

  @Override
  public void onPasswordMessage(byte[] message, InterfaceType interfaceType) {

  }

  @Override
  public void onDisconnected(UUID uuid, InterfaceType interfaceType) {

  }

  @Override
  public void onKeyModeChanged(FileKeyMode keyMode, InterfaceType interfaceType) {

  }

  @Override
  public void onReaderStateChanged(int state, InterfaceType interfaceType) {
  }

  @Override
  public void onSyncPaused(OperationResult operationResult) {

  }

  @Override
  public void onConnectError(OperationResult operationResult, UUID sessionId, InterfaceType interfaceType) {

  }

  @Override
  public void onDeploymentChanged(OperationResult operationResult) {

  }
  
  @Override
  public void onSyncAborted(OperationResult operationResult) {

  }
  
  @Override
  public void onDeploymentError(OperationResult operationResult) {

  }

  @Override
  public void onSyncFinished(OperationResult operationResult) {

  }

  @Override
  public void onCardRemoved(Card card) {

  }

  @Override
  public void onReaderFrame(ReaderFrame readerFrame) {

  }

  @Override
  public void onCardFound(long timestamp, CardState state, InterfaceType interfaceType) {

  }

  @Override
  public void onCardRemoved(long timestamp, CardState state, InterfaceType interfaceType) {

  }

  /**
   * This and onScanPermissionResult both end in enableBleCentral. Location is the permission asked
   * below API 31 and scan is asked from API 31 on (see requestBluetoothPermissions). A denial only
   * logs and leaves the central interface off.
   */
  @Override
  public void onLocationPermissionResult(boolean granted) {
    logVerbose("Access fine location request granted by user: " + granted);

    if (granted) {
      enableBleCentral();
    }
  }

  @Override
  public void onScanPermissionResult(boolean granted) {
    logVerbose("Bluetooth scan request granted by user: " + granted);

    if (granted) {
      enableBleCentral();
    }
  }

  /**
   * Result of the request made by startReader on API 31+; initialize runs only on a grant, so a
   * denial leaves the transport uninitialized.
   */
  @Override
  public void onConnectPermissionResult(boolean granted) {
    logVerbose("Bluetooth connect request granted by user: " + granted);

    if (granted) {
        transport.initialize();
    }
  }

  /**
   * Result of the request made by requestBlePeripheral on API 31+.
   */
  @Override
  public void onAdvertisePermissionResult(boolean granted) {
    logVerbose("Bluetooth advertise request granted by user: " + granted);

    if (granted) {
      enableBlePeripheral();
    }
  }

 

  /**
   * Tag used for every log line from this activity; it is read once, in onCreate.
   */
  protected abstract String getLogTag();
  /**
   * Layout that onCreate inflates before anything else is set up.
   */
  protected abstract int getLayoutResId();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The layout is set inside the base onCreate, so a subclass can look up its views as soon as
    // super.onCreate returns.
    setContentView(getLayoutResId());

    transport = SdkWrapper.getInstance();
    settings = SettingsStore.getInstance(getApplicationContext());
    nfc = CardManager.getInstance(getApplicationContext());
    
    // The activity is passed as both constructor arguments. registerForActivityResult has to be
    // called before the activity reaches STARTED, which is why all four launchers are registered
    // here in onCreate.
    sdk = new SdkController(this, this);
    // Each launcher is registered only from its own contract and its own callback.
    sdk.setLocationLauncher(registerForActivityResult(sdk.getLocationContract(), sdk.getLocationCallback()));
    sdk.setScanLauncher(registerForActivityResult(sdk.getScanContract(), sdk.getScanCallback()));
    sdk.setConnectLauncher(registerForActivityResult(sdk.getConnectContract(), sdk.getConnectCallback()));
    sdk.setAdvertiseLauncher(registerForActivityResult(sdk.getAdvertiseContract(), sdk.getAdvertiseCallback()));

    logTag = getLogTag();


  }

  public void logInfo(String message) {
    logger.log(SdkLogger.LogLevel.LogLevelInfo, logTag, message);
  }

  /**
   * Does nothing when the result is ok. Otherwise it logs the message, a hint for the error type,
   * the formatted code and the full ErrorInfo, in that order. For example, an HTTP_ERROR with code
   * 404 logs "HTTP Error code: 404". Types other than the three listed get no hint, and their code
   * line holds the whole ErrorInfo.
   */
  public void logOperationError(OperationResult operationResult) {
    if (!operationResult.isOk()) {
      ErrorInfo errorInfo = operationResult.getStatus();
      logInfo(String.format("An action failed with the following error: %s", operationResult.getErrorMessage()));
      String errorCode;
      switch (errorInfo.getErrorType()) {
        case SDK_ERROR:
          logInfo("SDK internal error:\nYou probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).");
          errorCode = String.format("SDK error code: %s", errorInfo.getSdkErrorCode());
          break;
        case BACKEND_ERROR:
          logInfo("Backend error:\nThis is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system.");
          errorCode = String.format("Back-end error code (TELMEREX Connect): %s", Integer.valueOf(errorInfo.getErrorCode()));
          break;
        case HTTP_ERROR:
          logInfo("HTTP error:\nThis could be caused by connection or authentication problems, please check your configuration and/or your network settings.");
          errorCode = String.format("HTTP Error code: %s", Integer.valueOf(errorInfo.getErrorCode()));
          break;
        default:
          errorCode = String.format("Unknown error reason: %s", errorInfo);
          break;
      }
      logInfo(errorCode);
      logInfo(String.format("Full error description:\n %s", errorInfo));
    }
  }

  /**
   * The message is logged at error level and the exception is passed separately to the logger.
   */
  protected void logError(String message, Exception ex) {
    logger.log(SdkLogger.LogLevel.LogLevelError, logTag, message);
    logger.logException(ex);
  }

  protected void logVerbose(String message) {
    logger.log(SdkLogger.LogLevel.LogLevelVerbose, logTag, message);
  }


  /**
   * API 31+ asks the controller for the Bluetooth connect permission. Older versions initialize the
   * transport directly.
   */
  protected void startReader(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      sdk.requestBluetoothConnectPermissions();
    } else {
      transport.initialize();
    }

  }


  /**
   * API 31+ asks for the Bluetooth scan permission and older versions ask for location; either
   * grant leads to enableBleCentral through the result callbacks above.
   */
  public  void requestBluetoothPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      sdk.requestBluetoothScanPermissions();
    }
    else {
      sdk.requestLocationPermissions();
    }
  }

  /**
   * Because of the two checks, a second call, for example from both permission callbacks, does
   * nothing.
   */
  protected void enableBleCentral() {

    // Activate Bluetooth LE central interface if available and not activated already
    if (transport.isRfInterfaceSupported(InterfaceType.BLE_CENTRAL) &&
            !transport.isRfInterfaceActivated(InterfaceType.BLE_CENTRAL)) {
      transport.activateInterface(InterfaceType.BLE_CENTRAL);
    }
  }

  /**
   * Mirror of enableBleCentral: it deactivates the interface only when it is supported and
   * currently active.
   */
  protected void disableBleCentral() {

    if (transport.isRfInterfaceSupported(InterfaceType.BLE_CENTRAL) &&
            transport.isRfInterfaceActivated(InterfaceType.BLE_CENTRAL)) {
      transport.deactivateInterface(InterfaceType.BLE_CENTRAL);
    }
  }

  /**
   * On API 31+ the peripheral is activated later, from onAdvertisePermissionResult, and only if
   * permission is granted; older versions activate it at once.
   */
  public void requestBlePeripheral() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      sdk.requestBleAdvertisePermissions();
    }
    else {
      enableBlePeripheral();
    }
  }

  protected void enableBlePeripheral() {
      // Activate Bluetooth LE peripheral interface if available and not activated already
      if (transport.isRfInterfaceSupported(InterfaceType.BLE_PERIPHERAL) &&
              !transport.isRfInterfaceActivated(InterfaceType.BLE_PERIPHERAL)) {
          transport.activateInterface(InterfaceType.BLE_PERIPHERAL);
      }
  }

  /**
   * The peripheral may wait for a permission answer while NFC HCE is activated straight away, so
   * HCE can be on before the BLE peripheral is.
   */
  protected void enableBluetooth() {
    requestBlePeripheral();
    enableNfcHce();
  }

  /**
   * Same guard as the BLE helpers: only a supported interface that is not yet active gets
   * activated.
   */
  protected void enableNfcHce() {
    if (transport.isRfInterfaceSupported(InterfaceType.NFC_HCE) &&
            !transport.isRfInterfaceActivated(InterfaceType.NFC_HCE)) {
        transport.activateInterface(InterfaceType.NFC_HCE);
    }
  }


  /**
   * Returns the dialog without showing it; the caller shows and dismisses it.
   */
  protected ProgressDialog createRegistrationProgressDialog(final Context context)
  {
    ProgressDialog dialog = new ProgressDialog(context);
    dialog.setTitle(R.string.msg_registration_progress_title);
    dialog.setMessage(getText(R.string.msg_registration_progress_text));
    return dialog;
  }

  /**
   * Consent counts as given only when the stored value is exactly 1.
   */
  private boolean isGdprConsentGiven()
  {
    return settings.getInt("GDPRConsent") == 1;
  }

  private void setGdprConsentGiven()
  {
    settings.putInt("GDPRConsent", 1);
  }

  /**
   * Does nothing once consent is stored. Only the accept button stores consent; the two link
   * buttons also close the dialog, so consent is asked again the next time this is called.
   */
  protected void showGdprConsentDialog(Context context)
  {
    if (!isGdprConsentGiven())
    {
      // Show blocking GDPR consent request dialog
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
      builder.setTitle(R.string.msg_title_GDPR_consent_request);
      builder.setMessage(R.string.msg_GDPR_consent_required);

      // Give consent dialog button
      builder.setPositiveButton(R.string.action_accept_GDPR_and_continue, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

          // Store consent
          logVerbose("GDPR consent given");
          setGdprConsentGiven();
        }
      });

      // Terms & Conditions link button
      builder.setNegativeButton(R.string.action_open_GDPR_terms_and_conditions_text, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          logVerbose("GDPR terms & conditions URL opened");
          openUrl(getString(R.string.url_GDPR_terms_and_conditions));
        }
      });

      // Open privacy policy text link button
      builder.setNeutralButton(R.string.action_open_GDPR_policy_text, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          logVerbose("GDPR policy URL opened");
          openUrl(getString(R.string.url_GDPR_privacy_policy));
        }
      });

      // The dialog can't be closed by the back key or by touches outside it, so one of the three
      // buttons has to be used.
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.show();
    }
  }

  /**
   * startActivity throws when no installed app can handle the VIEW intent for the URI; the error
   * is logged and the call returns normally.
   */
  protected void openUrl(String url)
  {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    try
    {
      startActivity(intent);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      logError("No valid activity to open url", ex);
    }
  }

  /**
   * A given intent is started on dismissal, which follows the OK button's cancel as well as any
   * other dismissal; with a null intent the dialog just closes.
   */
  protected void showMessageDialog(Context context, int titleId, int messageId, final Intent intent)
  {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setTitle(titleId);
    builder.setMessage(messageId);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    if (intent != null)
    {
      builder.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog) {
          startActivity(intent);
        }
      });
    }

    builder.create().show();
  }

  /**
   * Same as showMessageDialog, but with no title and no follow-up intent.
   */
  protected void showInfoDialog(Context context, int messageId)
  {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

    builder.setMessage(messageId);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    builder.create().show();
  }

  /**
   * The error type decides the title and details. Backend and HTTP errors show the numeric code
   * and SDK errors show the SDK error code, each followed by a blank line and the description. Any
   * other type puts the SDK error code in the title instead.
   */
  protected void showResultErrorDialog(android.content.Context context, OperationResult operationResult)
  {
    String title = "";
    String details = "";

    if (operationResult.getStatus().getErrorType() == ErrorInfo.ErrorType.BACKEND_ERROR ) {
      title = "Trusted service error code:";
      details = (operationResult.getStatus().getErrorCode() + "\n\n");
      details += operationResult.getStatus().getDescription();
    } else if (operationResult.getStatus().getErrorType() == ErrorInfo.ErrorType.HTTP_ERROR ) {
      title = "HTTP error code:";
      details = (operationResult.getStatus().getErrorCode() + "\n\n");
      details += operationResult.getStatus().getDescription();
    } else if (operationResult.getStatus().getErrorType() == ErrorInfo.ErrorType.SDK_ERROR) {
      title = "SDK error code:";
      details = (operationResult.getStatus().getSdkErrorCode().toString() + "\n\n");
      details +=  operationResult.getStatus().getDescription();
    } else {
      title = "Unknown error code:";
      title += "\n" + operationResult.getStatus().getSdkErrorCode().toString();
      details = "Description:" + operationResult.getStatus().getDescription();
    }

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(details);

    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    builder.create().show();
  }

 }
