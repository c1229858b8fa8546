package app.sdk2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the FCM push messages and new push tokens and hands them to the SDK through SdkWrapper.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        getSdkWrapper().handlePushMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        getSdkWrapper().setPushToken(token);
    }

    /** The wrapper of the running app, or a new one on the application context when no screen built it yet. */
    private SdkWrapper getSdkWrapper() {
        SdkWrapper wrapper = SdkWrapper.getInstance();
        return wrapper != null ? wrapper : new SdkWrapper(getApplicationContext(), null);
    }
}
