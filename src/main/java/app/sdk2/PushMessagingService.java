/*
 * Forwards incoming push messages and refreshed push tokens to the SDK wrapper when one exists.
 */
package app.sdk2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the FCM push messages and new push tokens and hands them to the SDK through the running app's
 * SdkWrapper; without one (no screen has started the SDK) there is nothing to hand them to.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // getInstance may return null; the message is then dropped, since nothing here stores it
        // for later delivery.
        SdkWrapper wrapper = SdkWrapper.getInstance();
        if (wrapper != null) {
            wrapper.handlePushMessage(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        // A token arriving with no wrapper is likewise lost.
        SdkWrapper wrapper = SdkWrapper.getInstance();
        if (wrapper != null) {
            wrapper.setPushToken(token);
        }
    }
}
