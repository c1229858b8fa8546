package app.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.gui.EkaRun;
import com.telmerex.mobile.app.eka.gui.MainActivity;
import com.telmerex.mobile.app.eka.gui.PhoneRegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.connection.CardInfo;
import sdk.model.CardAvailability;
import stubs.backend.BackendStandIn;

/**
 * Push token and push messages through Firebase as the manifest joins them (no Play services here). A push
 * enters as on a device, as Play services' RECEIVE broadcast to FirebaseInstanceIdReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private static final String PHONE = "+491701234567";

    private BackendStandIn standIn;
    private PushMessagingService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = EkaRun.withBackend();
        main = EkaRun.openMain().get();
        service = Robolectric.buildService(PushMessagingService.class).create().get();
        // Robolectric creates no service on bindService: Firebase's bind to the app's messaging service is
        // given that service's own binder, as the system would
        Application app = RuntimeEnvironment.getApplication();
        // Matches the intent Firebase binds with, restricted to this app's package.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
                new ComponentName(app, PushMessagingService.class), service.onBind(event));
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The first start's phone screen registers (Firebase has no token here); the printed code confirms it. */
    private Map<?, ?> registerPhone() throws Exception {
        PhoneRegistrationActivity screen = EkaRun.follow(main, PhoneRegistrationActivity.class).get();
        ((EditText) screen.findViewById(R.id.numberBox)).setText(PHONE);
        // Clicking register moves on to a confirmation screen; the code is then confirmed through
        // SdkWrapper directly, not through that screen.
        screen.findViewById(R.id.register_phone_button).performClick();
        EkaRun.await("confirmation screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        SdkWrapper.getInstance().confirmRegistration(standIn.lastCode(PHONE));
        EkaRun.await("registered", () -> SdkWrapper.getInstance().isRegistered());
        return (Map<?, ?>) standIn.device(PHONE).get("infos");
    }

    /** Play services' ordered broadcast of a push to the app; returns once the app has handled it. */
    private static void push(String collapseKey) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver set a flag that the waiting lambda can
        // read.
        boolean[] handled = {false};
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("collapse_key", collapseKey), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        handled[0] = true;
                    }
                }, null, Activity.RESULT_OK, null, null);
        EkaRun.await("push handled", () -> handled[0]);
    }

    @Test
    public void phoneRegistrationGoesOnWithoutPushToken() throws Exception {
        assertEquals("1:000000000000:android:0000000000000000",
                FirebaseApp.getInstance().getOptions().getApplicationId());
        Map<?, ?> infos = registerPhone();
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        EkaRun.await("token", token::isComplete);
        // The token request fails here, yet registration has already completed with the phone
        // number and no uuid in the infos.
        assertFalse(token.isSuccessful());
        assertEquals(PHONE, infos.get("publicRegistrationId"));
        assertNull(infos.get("uuid"));
    }

    @Test
    public void synchDevicePushSyncsAndRefreshesTheTabsOtherKeysDoNothing() throws Exception {
        registerPhone();
        // Clears toasts left over from registration so that only a toast caused by a push counts.
        ShadowToast.reset();
        push("other");
        // push returns only after the app handled the broadcast, so an absent toast means the
        // other key started nothing.
        assertNull("no sync started", ShadowToast.getLatestToast());

        push("synchDevice");
        EkaRun.await("sync", () -> "Synchronisation completed".equals(ShadowToast.getTextOfLatestToast()));
        // Names of available cards, each followed by a space, in CardManager's order; the sync
        // must have filled in all three.
        StringBuilder available = new StringBuilder();
        for (CardInfo card : CardManager.getInstance(RuntimeEnvironment.getApplication()).getCards()) {
            if (card.getStatus() == CardAvailability.AVAILABLE) available.append(card.getFileName()).append(' ');
        }
        assertEquals("garage locker-17 office-door ", available.toString());
    }

    @Test
    public void aNewTokenReachesTheBackend() throws Exception {
        Map<?, ?> infos = registerPhone();
        // onNewToken is called directly, standing for Firebase reporting a token change.
        service.onNewToken("fcm-token-1");
        // registerPush joins updateDevice (DESIGN.md): the token goes as the device's push identifier
        EkaRun.await("device infos", () -> "fcm-token-1".equals(infos.get("publicRegistrationId")));
        assertEquals("FCM", infos.get("pushType"));
    }
}
