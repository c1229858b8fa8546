/*
 * Wraps an SDK facade from SecureSdkFacade. The constructor obtains the facade, publishes the
 * wrapper as the static instance and registers the given activity as the listener for the scan,
 * status, event, connect and file callbacks. Most methods forward one call to the facade, catch
 * SdkException, log it through SdkLogger and return a fallback such as false, an empty list or an
 * empty string, so that callers like CardManager treat failure as a result instead of an
 * exception. Some forwarding calls have no catch and let the facade's exceptions reach the caller.
 * initialize must run before the SDK counts as started; it reads the chosen server from
 * SettingsStore and starts the SDK with that environment's credentials.
 */
package app.sdk2;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import com.telmerex.mobile.app.eka.gui.BaseTelmerexActivity;

import sdk.api.SdkApi;
import sdk.facade.SecureSdkFacade;

import app.connection.ServerEnvironment;

import sdk.errors.SdkException;

import java.util.ArrayList;
import java.util.List;

import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

import registration.SecurityCategory;

import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.DefaultType;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.PushProvider;
import sdk.model.ReaderFrame;
import sdk.model.AlertType;

//*****************************************************************************
/**
*
*      Helper class to manage the TELMEREX Mobile SDK.
*
*      Hint: Provide application context to constructor in order to avoid leakages.
*/
//*****************************************************************************
public class SdkWrapper
{
    /**
     * Set only after a constructor has obtained the facade, replaced by each later successful
     * constructor, and null until then.
     */
    private static SdkWrapper instance;


    private static SdkLogger logger = SdkLogger.getInstance();
    private static String TAG = SdkWrapper.class.getSimpleName();

    private final Context context;
    private SdkApi sdkManager;
    private SettingsStore settings = null;

    /**
     * Filled by initialize only after the SDK start call succeeds; stays null before that.
     */
    private List<InterfaceType> registeredInterfaces = null;

    /**
     * The facade must be fetched first, because every subscribe call dereferences sdkManager; the
     * same activity object serves as all five listener kinds.
     */
    public SdkWrapper(Context context, BaseTelmerexActivity onAllSdkEvent) {

        this.context = context;

        try {
            // If the factory throws, the error is logged and the wrapper, left without an SDK,
            // subscribes to nothing.
            this.sdkManager = SecureSdkFacade.getInstance(context);
        } catch (SdkException x) {
            logError("No TelmerexMobileSdkManager available", x);
            return;
        }
        // From here on, instance is this object, so the subscribe calls made through instance
        // below act on the same wrapper as this.
        instance = this;

        this.subscribeSdkEvents(onAllSdkEvent);
        instance.subscribeRegistrationEvents(onAllSdkEvent);
        instance.subscribeLcMessageEvents(onAllSdkEvent);
        instance.subscribeReaderEvents(onAllSdkEvent);
        instance.subscribeFileEvents(onAllSdkEvent);

        // Loaded only on the success path; initialize reads the server name from it.
        settings = SettingsStore.getInstance(context);

    }

    /**
     * Returns the wrapper most recently built with a working facade, or null if no constructor has
     * succeeded.
     */
    public static SdkWrapper getInstance()
    {
        return instance;
    }

    /**
     * Unlike most methods here, it rethrows after logging, so the caller learns that the message
     * was not sent.
     */
    public void sendRawLcMessage(byte[] message) throws SdkException
    {
        try {
            this.sdkManager.sendMessageToBackend(message);
        } catch (SdkException e) {
            logError("sendLcMessageThroughLcMobileApp failed", e);
            throw e;
        }
    }

    public void sendLcMessage(byte[] fileName, FileKeyMode fileKeyMode, InterfaceType interfaceType)
    {
        try {
            this.sdkManager.sendLcMessage(fileName, fileKeyMode, interfaceType);
        } catch (SdkException e) {
            logError("Request sendLcMessage failed", e);
        }
    }

    public void sendPassword(byte[] password, InterfaceType interfaceType)
    {
        try {
            this.sdkManager.sendPassword(password, interfaceType);
        } catch (SdkException e) {
            logError("Request sendPassword failed", e);
        }
    }

    /**
     * Returns true only when the facade call completes without SdkException; CardManager updates
     * its stored default flags only on true.
     */
    public boolean setDefaultFile(Card file, DefaultType defaultType, boolean defaultState)
    {
        try {
            this.sdkManager.setFileDefault(file, defaultType, defaultState);
            return true;
        } catch (SdkException e) {
            logError("Request set default file failed", e);
            return false;
        }
    }

    public void setProjectAddressingMode(boolean useByteaddressing)
    {
        try {
            this.sdkManager.setProjectAddressing(useByteaddressing);
        } catch (SdkException e) {
            logError("Request set project addressing mode failed", e);
        }
    }

    /**
     * The token is registered with FCM named as its push provider.
     */
    public void setPushToken(String token)
    {
        try {
            this.sdkManager.registerPushToken(token, PushProvider.FCM);
        } catch (SdkException e) {
            logError("Request set push token failed", e);
        }
    }

    public void subscribeRegistrationEvents(ListenerInfo listenerInfo)
    {
        try {
            this.sdkManager.addStatusListener(listenerInfo);
        } catch (SdkException e) {
            logError("Request for subscription to registration events failed", e);
        }
    }

    public void subscribeFileEvents(FileListener fileListener)
    {
        try {
            this.sdkManager.addFileListener(fileListener);
        } catch (SdkException e) {
            logError("Request for subscription to file events failed", e);
        }
    }

    public void subscribeLcMessageEvents(EventInfo eventInfo)
    {
        try {
            this.sdkManager.setEventListener(eventInfo);
        } catch (SdkException e) {
            logError("Request for subscription to lc message events failed", e);
        }
    }

    public void subscribeReaderEvents(ConnectListener connectListener)
    {
        try {
            this.sdkManager.setConnectListener(connectListener);
        } catch (SdkException e) {
            logError("Request for subscription to reader events failed", e);
        }
    }

    public void subscribeSdkEvents(ScanListener scanListener)
    {
        try {
            this.sdkManager.setScanListener(scanListener);
        } catch (SdkException e) {
            logError("Request for subscription to sdk events failed", e);
        }
    }

    /**
     * Calls synchronize on the facade with no catch, so any runtime failure from the facade
     * propagates to the caller.
     */
    public void start() {
        this.sdkManager.synchronize();
    }

    public void stop() {
        this.sdkManager.reset();
    }

    public void unsubscribeRegistrationEvents(ListenerInfo listenerInfo) {
        this.sdkManager.removeStatusListener(listenerInfo);
    }

    public void unsubscribeFileEvents(FileListener fileListener) {
        this.sdkManager.removeFileListener(fileListener);
    }

    /**
     * Activation and deactivation share setNeonFileActive with a true or false flag; the boolean
     * result lets CardManager persist the active state only after the SDK has accepted it.
     */
    public boolean activateFile(Card file)
    {
        try {
            this.sdkManager.setNeonFileActive(file, true);
            return true;
        }
        catch (SdkException e) {
            logError("Request for file activation failed", e);
            return false;
        }
    }

    public void activateInterface(InterfaceType type)
    {
        try {
            this.sdkManager.setRfInterfaceActive(type, true);
        } catch (SdkException e) {
            logError("Request activate interface failed", e);
        }
    }

    public void connectReader(ReaderFrame reader, int timeout) {
        this.sdkManager.connectReader(reader, timeout);
    }

    public boolean deactivateFile(Card file) {
        try {
            this.sdkManager.setNeonFileActive(file, false);
            return true;
        } catch (SdkException e) {
            logError("Request for file deactivation failed", e);
            return false;
        }
    }

    public void deactivateInterface(InterfaceType type) {
        try {
            this.sdkManager.setRfInterfaceActive(type, false);
        } catch (SdkException e) {
            logError("Request deactivate interface failed", e);
        }
    }

    /**
     * On failure the empty list created here is returned, so callers such as
     * CardManager.reloadCards can iterate over it on that path without a null check.
     */
    public List<Card> getAllFiles() {
        List<Card> list = new ArrayList<Card>();
        try {
            list = this.sdkManager.getAllFiles();
        }
        catch (SdkException ex) {
            this.logError("Request get all files failed", ex);
        }
        return list;
    }

    public List<Card> getFilesByState(CardAvailability state) {
        List<Card> list = new ArrayList<Card>();
        try {
            list = this.sdkManager.getFiles(state);
        }
        catch (SdkException ex) {
            this.logError("Request get all files failed with state" + state.toString(), ex);
        }
        return list;
    }

    /**
     * Returns the protection level's text, or the empty string when the request fails.
     */
    public String getSecurityCategory() {
        String securityCategory = "";
        try {
            securityCategory = this.sdkManager.getProtectionLevel().toString();
        } catch (SdkException e) {
            logError("Request current security category failed failed", e);
        }
        return securityCategory;
    }

    public String getCurrentProject() {
        return this.sdkManager.getSdkVersion();
    }

    /**
     * Both support checks run before anything is added, so if either throws, the result is empty;
     * when both succeed, BLE peripheral comes before NFC HCE in the list.
     */
    public List<InterfaceType> getSupportedInterfaces() {

        List<InterfaceType> interfaces = new ArrayList<InterfaceType>();

        try {
            boolean bleSupported = this.sdkManager.isRfInterfaceSupported(InterfaceType.BLE_PERIPHERAL);
            boolean nfcSupported = this.sdkManager.isRfInterfaceSupported(InterfaceType.NFC_HCE);
            if (bleSupported) {
                interfaces.add(InterfaceType.BLE_PERIPHERAL);
            }
            if (nfcSupported) {
                interfaces.add(InterfaceType.NFC_HCE);
            }
        } catch (SdkException ex) {
            this.logError("Request isInterface supported failed", ex);
        }
        return interfaces;
    }

    public void handlePushMessage(final RemoteMessage message) {
        try {
            this.sdkManager.handlePushMessage(message);
        } catch (SdkException e) {
            logError("Request handle push message failed", e);
        }
    }


    /**
     * An unset server name defaults to the empty string and is resolved by
     * ServerEnvironment.fromName. The environment's client id must parse as a decimal long,
     * because parseLong throws NumberFormatException, and only SdkException is caught here.
     */
    public void initialize() {
        String serverName = settings.getString("ServerName", "");

        ServerEnvironment server = ServerEnvironment.fromName(serverName);

        try {
            long clientId = Long.parseLong(server.getClientId());
            this.sdkManager.start(clientId, server.getUserName(), server.getSecret(), server.getBaseUrl());
            // Reached only when start returned without SdkException.
            registeredInterfaces = this.getSupportedInterfaces();
        } catch (SdkException e) {
            logError("Request for initialization failed", e);
        }
    }

    /**
     * Reports false both when the file is not a default of that type and when the query fails.
     */
    public boolean isDefaultFile(Card file, DefaultType defaultType) {
        boolean isDefaultFile = false;
        try {
            isDefaultFile = this.sdkManager.isFileDefault(file, defaultType);
        } catch (SdkException e) {
            logError("Request is default file failed", e);
        }
        return isDefaultFile;
    }

    /**
     * False is also returned when the state cannot be read, so callers cannot tell an unregistered
     * device from a failed check.
     */
    public boolean isRegistered()
    {
        boolean isRegistered = false;
        try {
            isRegistered = this.sdkManager.isRegistered();
        }catch (SdkException e) {
            logError("Request for registration state failed", e);
        }
        return isRegistered;
    }

    public boolean isRfInterfaceActivated(InterfaceType interfaceType) {
        boolean activated = false;
        try {
            activated = this.sdkManager.isRfInterfaceActive(interfaceType);
        } catch (SdkException e) {
            logError("Request isRfInterfaceActivated failed", e);
        }
        return activated;
    }

    public boolean isRfInterfaceEnabled(InterfaceType interfaceType) {
        boolean isEnabled = false;
        try {
            isEnabled = this.sdkManager.isRfInterfaceHwEnabled(interfaceType);
        } catch (SdkException e) {
            logError("Request isRfInterfaceEnabled failed", e);
        }
        return isEnabled;
    }

    public boolean isRfInterfaceSupported(InterfaceType interfaceType) {
        boolean isSupported = false;
        try {
            isSupported = this.sdkManager.isRfInterfaceSupported(interfaceType);
        } catch (SdkException e) {
            logError("Request isRfInterfaceSupported failed", e);
        }
        return isSupported;
    }

    /**
     * Returns false on failure as well; CardManager gates reloading and counting cards on this
     * result.
     */
    public boolean isStarted() {
        boolean isStarted = false;
        try {
            isStarted = this.sdkManager.isStarted();
        } catch (SdkException e) {
            logError("Check if SDK is started failed", e);
        }
        return isStarted;
    }

    public void logVerbose(String message) {

        logger.log(SdkLogger.LogLevel.LogLevelVerbose, TAG, message);
    }

    /**
     * The message is logged at verbose level and the exception's lines at error level; neither is
     * info, so SdkLogger keeps them out of the text view.
     */
    public void logError(String message, Exception ex) {

        logger.log(SdkLogger.LogLevel.LogLevelVerbose, TAG, message);
        logger.logException(ex);
    }

    /**
     * Maps the category to an alert type: CUSTOM becomes NONE, EMAIL becomes EMAIL, and every
     * other category becomes SMS. Registration happens in the asynchronous token callback, so this
     * method returns before the device is registered.
     */
    public void registerDevice(final String contact, SecurityCategory securityCategory) {

        final AlertType registrationType;
        switch (securityCategory) {
            case CUSTOM:
                registrationType = AlertType.NONE;
                break;
            case EMAIL:
                registrationType= AlertType.EMAIL;
                break;
            default:
                registrationType= AlertType.SMS;
                break;
        }


        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                // If the token fetch fails, the device is still registered, only without push
                // delivery.
                if (!task.isSuccessful()) {
                    // register without a push token
                    logVerbose("Fetching FCM registration token failed" + task.getException());
                    sdkManager.registerDevice(contact, registrationType);
                }
                else {
                    // Get new FCM registration token
                    String token = task.getResult();
                    sdkManager.registerDeviceWithPush( contact, registrationType, token,PushProvider.FCM);
                }


            }
        });
    }

    /**
     * The confirmation code is passed through unchanged, and no SdkException is caught here.
     */
    public void confirmRegistration(String code) {
        this.sdkManager.confirmRegistration(code);
    }

    /**
     * Enables the file in the SDK, while removeFile below disables it; neither call catches
     * exceptions.
     */
    public void updateFile(Card file) {
        this.sdkManager.enableFile(file);
    }

    public void removeFile(Card file) {
        this.sdkManager.disableFile(file);
    }
}
