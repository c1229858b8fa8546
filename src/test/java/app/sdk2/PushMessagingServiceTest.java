package app.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.gui.MainActivity;
import com.telmerex.mobile.app.eka.gui.PhoneRegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sdk.listeners.ListenerInfo;
import stubs.backend.BackendStandIn;
import sdk.model.OperationResult;

/** Push token and push messages through Firebase, as the manifest joins them (no Play services here). */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private Application app;
    private MainActivity main;
    private PushMessagingService service;

    @Before
    public void openApp() throws Exception {
        // The facade is a process singleton; each test starts with the app's own, as a fresh process would.
        java.lang.reflect.Field instance = sdk.facade.SecureSdkFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static void waitFor(Task<?> task, Object[] done) throws InterruptedException {
        for (int i = 0; i < 300 && !(task == null ? done[0] != null : task.isComplete()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void phoneRegistrationGoesOnWithoutPushToken() throws Exception {
        assertEquals("1:000000000000:android:0000000000000000",
                FirebaseApp.getInstance().getOptions().getApplicationId());
        Object[] result = new Object[1];
        SdkWrapper.getInstance().subscribeRegistrationEvents(new ListenerInfo() {
            @Override public void onSyncStarted() { }
            @Override public void onSyncProgress(OperationResult r) { result[0] = r; }
            @Override public void onSyncPaused(OperationResult r) { }
            @Override public void onSyncFinished(OperationResult r) { }
            @Override public void onSyncAborted(OperationResult r) { }
        });
        // The app's server environment names the stand-in at https://localhost:8443/.
        BackendStandIn standIn = new BackendStandIn(8443);
        PhoneRegistrationActivity phone = Robolectric.buildActivity(PhoneRegistrationActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.numberBox)).setText("+491701234567");
        ((Button) phone.findViewById(R.id.register_phone_button)).performClick();

        waitFor(null, result);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        waitFor(token, null);
        assertFalse(token.isSuccessful());
        assertNotNull("registration answered", result[0]);
        standIn.stop();
        OperationResult answer = (OperationResult) result[0];
        assertTrue(answer.getErrorMessage(), answer.isOk());
        assertNotNull("confirmation code sent", standIn.lastCode("+491701234567"));
    }

    @Test
    public void synchDevicePushStartsSyncOtherKeysDoNothing() {
        service.onMessageReceived(new RemoteMessage.Builder("0@fcm.googleapis.com").setCollapseKey("other").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        service.onMessageReceived(new RemoteMessage.Builder("0@fcm.googleapis.com").setCollapseKey("synchDevice").build());
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull("sync reported on the main screen", toast);
        assertTrue(toast, toast.equals(main.getString(R.string.msg_synchronisation_started))
                || toast.equals(main.getString(R.string.msg_synchronisation_completed))
                || toast.equals(main.getString(R.string.msg_synchronisation_failed)));
    }

    @Test
    public void newTokenIsHandedToTheSdk() {
        service.onNewToken("fcm-token-1");
        // Not registered yet: the SDK refuses the token update, which SdkWrapper logs.
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg != null && item.msg.contains("Request set push token failed");
        }
        assertTrue(refused);
    }
}
