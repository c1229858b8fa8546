package app.backendclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.util.Base64;
import android.os.HandlerThread;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backend.BackendError;
import app.core.SdkError;
import core.Client;
import sdk.api.SdkApi;
import sdk.errors.SdkException;
import sdk.facade.SecureSdkFacade;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.model.AlertType;
import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.CardEvent;
import sdk.model.ErrorInfo;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.PushProvider;
import stubs.backend.BackendStandIn;

/**
 * The backend jobs end to end: public SDK -> SdkController -> BackendClient -> SdkBackend ->
 * core.Client -> the backend stand-in, started here on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {

    private static final String PHONE = "+491701234567";
    private static final String EMAIL = "anna@example.com";

    /**
     * Filled from listener callbacks on other threads and drained by the test thread; each entry
     * is a name and its payload, usually an OperationResult.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private BackendStandIn standIn;
    private SdkApi sdk;

    @Before
    public void setUp() throws Exception {
        standIn = new BackendStandIn(0);
        start();
    }

    /** A new SDK, as when the app starts again. */
    private void start() throws Exception {
        // Clearing the private static instance field forces getInstance to build a new facade, so
        // state survives only if the SDK stored it. Listeners must be added again because the new
        // facade has none.
        java.lang.reflect.Field instance = SecureSdkFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = SecureSdkFacade.getInstance(RuntimeEnvironment.getApplication());
        sdk.addStatusListener(new Recorder());
        sdk.addFileListener(new Recorder());
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void phoneRegistrationRefusesAWrongCodeAndAcceptsThePrintedOne() throws Exception {
        sdk.start(4660, "eka", "eka-secret", standIn.getBaseUrl());
        // The result of the registration request arrives through the progress event; the
        // confirmation result arrives through the aborted event.
        sdk.registerDevice(PHONE, AlertType.SMS);
        assertTrue(await("progress").isOk());
        String code = standIn.lastCode(PHONE);
        sdk.confirmRegistration(code.equals("000000") ? "111111" : "000000");
        OperationResult refused = await("aborted");
        // A wrong code is the backend's own refusal, passed on under the backend error type with
        // the backend's number; the device stays unregistered.
        assertEquals(ErrorInfo.ErrorType.BACKEND_ERROR, refused.getStatus().getErrorType());
        assertEquals(1002, refused.getStatus().getErrorCode());
        assertFalse(sdk.isRegistered());
        sdk.confirmRegistration(code);
        assertTrue(await("aborted").isOk());
        assertTrue(sdk.isRegistered());
        assertNotNull(standIn.device(PHONE));
    }

    @Test
    public void syncShowsTheCatalogueAndDeploysAddAndRemoveRequestsOnTheNextSync() throws Exception {
        register(EMAIL, AlertType.EMAIL);
        sync();
        assertEquals(3, sdk.getFiles(CardAvailability.AVAILABLE).size());
        Card garage = card("garage");

        // enableFile only queues an add request, acknowledged through onDeploymentChanged. The
        // card becomes DEPLOYED only after the next sync carries the request to the backend.
        sdk.enableFile(garage);
        assertTrue(await("deployChanged").isOk());
        sync();
        assertEquals(CardAvailability.DEPLOYED, card("garage").getAvailability());
        // the deployed file stays after the app starts again
        start();
        sdk.start(4660, "eka", "eka-secret", standIn.getBaseUrl());
        assertEquals(CardAvailability.DEPLOYED, card("garage").getAvailability());

        sdk.disableFile(card("garage"));
        // The remove request is acknowledged with an ok result through the onDeploymentError
        // callback; like the add, it takes effect on the next sync.
        assertTrue(await("deployError").isOk());
        // an expired sync token makes the SDK sync again from scratch
        standIn.device(EMAIL).put("syncToken", "expired");
        sync();
        assertEquals(CardAvailability.AVAILABLE, card("garage").getAvailability());
    }

    @Test
    public void syncUploadsTheRegistrationKeyMessage() throws Exception {
        register(PHONE, AlertType.SMS);
        String registrationKey = "{\"version\":1,\"registrationKey\":\"ABCD1234EFGH5678\"}";
        // sendMessageToBackend only queues the bytes; they leave the device with the next sync.
        sdk.sendMessageToBackend(registrationKey.getBytes(StandardCharsets.UTF_8));
        sync();
        List<Object> messages = standIn.lcMessages();
        assertEquals(1, messages.size());
        String data = (String) ((Map<?, ?>) messages.get(0)).get("data");
        assertEquals(registrationKey, new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
        // A second sync must not resend the message: once uploaded it leaves the queue, so the
        // count stays 1.
        sync();
        assertEquals(1, standIn.lcMessages().size());
    }

    @Test
    public void theRegistrationIsStoredAndDeviceInfosReachTheBackend() throws Exception {
        register(PHONE, AlertType.SMS);
        // isRegistered is true after the restart without a new registration, so the registration
        // is read back from storage.
        start();
        sdk.start(4660, "eka", "eka-secret", standIn.getBaseUrl());
        assertTrue(sdk.isRegistered());
        sdk.registerPushToken("fcm-token", PushProvider.FCM);
        Map<?, ?> infos = (Map<?, ?>) standIn.device(PHONE).get("infos");
        for (int i = 0; i < 100 && !"FCM".equals(infos.get("pushType")); i++) {
            Thread.sleep(100);
        }
        assertEquals("FCM", infos.get("pushType"));
    }

    @Test
    public void unregisterWipesTheLocalState() throws Exception {
        register(PHONE, AlertType.SMS);
        sync();
        sdk.reset();
        assertTrue(await("paused").isOk());
        assertFalse(sdk.isRegistered());
        assertTrue(sdk.getAllFiles().isEmpty());
        assertNull(standIn.device(PHONE));
    }

    @Test
    public void aStoppedBackendIsACommunicationError() throws Exception {
        register(PHONE, AlertType.SMS);
        standIn.stop();
        sdk.synchronize();
        OperationResult result = await("finished");
        // A transport failure is an SDK-side error with the communication code. A backend refusal,
        // by contrast, keeps the backend's type and number.
        assertEquals(ErrorInfo.ErrorType.SDK_ERROR, result.getStatus().getErrorType());
        assertEquals(ErrorInfo.ErrorCode.BACKEND_COMMUNICATION_ERROR.getCode(), result.getStatus().getErrorCode());
    }

    /** URL normalisation, parameter checks and the mapping of HTTP errors. */
    @Test
    public void backendParametersAreCheckedAndErrorsMapped() throws Exception {
        // Both URLs must be refused synchronously by start with a configuration error; fail(url)
        // names any URL that was wrongly accepted.
        for (String url : new String[]{"http://localhost:" + standIn.getPort() + "/", "   "}) {
            try {
                sdk.start(4660, "eka", "eka-secret", url);
                fail(url);
            } catch (SdkException e) {
                assertEquals(ErrorInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR.getCode(), e.getOperationResult().getStatus().getErrorCode());
            }
        }
        sdk.start(4660, "eka", "wrong", " " + standIn.getBaseUrl().replaceAll("/$", "") + " ");
        // An empty contact is not thrown; it is reported through the progress event with a
        // configuration error.
        sdk.registerDevice("", AlertType.SMS);
        assertEquals(ErrorInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR.getCode(), await("progress").getStatus().getErrorCode());
        sdk.registerDevice(PHONE, AlertType.SMS);
        // The wrong secret comes back as an HTTP error whose error code is the HTTP status 401
        // itself.
        OperationResult unauthorized = await("progress");
        assertEquals(ErrorInfo.ErrorType.HTTP_ERROR, unauthorized.getStatus().getErrorType());
        assertEquals(401, unauthorized.getStatus().getErrorCode());
    }

    /** Without the pinned certificate the stand-in's self-signed one passes only when allowed. */
    @Test
    public void aSelfSignedServerIsTrustedOnlyWhenAllowed() throws Exception {
        // Client takes a Handler, and a HandlerThread supplies a running looper for it apart from
        // the main one.
        HandlerThread thread = new HandlerThread("client");
        thread.start();
        for (boolean trustSelfSigned : new boolean[]{false, true}) {
            Client client = new Client(new Handler(thread.getLooper()), standIn.getBaseUrl() + "v5/sdk", "eka", "eka-secret", trustSelfSigned, null, "3.1.0.0");
            // Both callbacks record under the same name. The cast below expects an SdkError in
            // both rounds, so a JSON answer would fail the test with a ClassCastException.
            client.send("initiateRegistration", new JSONObject().put("mobileAppInstanceId", "4660"), new Client.ResponseHandler() {
                @Override
                public void onResponse(JSONObject answer) {
                    events.add(new Object[]{"answer", answer});
                }

                @Override
                public void onFailure(SdkError error) {
                    events.add(new Object[]{"answer", error});
                }
            });
            SdkError answer = (SdkError) awaitAny("answer");
            if (trustSelfSigned) {
                // the request reached the stand-in, which misses the contact
                assertEquals(SdkError.SdkStatusCode.BACKEND_REMOTE_ERROR, answer.getStatusCode());
            } else {
                // The refusal shows up as the HTTP_SSL_PROBLEM detail code of BackendError.
                assertEquals(BackendError.HTTP_SSL_PROBLEM.getCode(), answer.getDetail().getCode());
            }
        }
        thread.quit();
    }

    private void register(String contact, AlertType type) throws Exception {
        sdk.start(4660, "eka", "eka-secret", standIn.getBaseUrl());
        sdk.registerDevice(contact, type);
        OperationResult initiated = await("progress");
        assertTrue(initiated.getErrorMessage(), initiated.isOk());
        sdk.confirmRegistration(standIn.lastCode(contact));
        assertTrue(await("aborted").isOk());
        assertEquals(contact, ((Map<?, ?>) standIn.device(contact).get("infos")).get("publicRegistrationId"));
    }

    /**
     * Starts a sync and requires its finished event to be ok; the caller must already have started
     * the SDK.
     */
    private void sync() throws Exception {
        sdk.synchronize();
        OperationResult result = await("finished");
        assertTrue(result.getErrorMessage(), result.isOk());
    }

    /**
     * Searches all files by name, one by one; a missing name fails with that name as the message.
     */
    private Card card(String name) throws Exception {
        for (Object card : sdk.getAllFiles()) {
            if (name.equals(((Card) card).getName())) return (Card) card;
        }
        throw new AssertionError(name);
    }

    private OperationResult await(String event) throws InterruptedException {
        return (OperationResult) awaitAny(event);
    }

    /**
     * Each poll waits up to 20 s. Events of other names polled meanwhile are discarded, so an
     * event that arrives before the awaited one is lost to later calls.
     */
    private Object awaitAny(String event) throws InterruptedException {
        while (true) {
            Object[] next = events.poll(20, TimeUnit.SECONDS);
            if (next == null) throw new AssertionError("no " + event);
            if (next[0].equals(event)) return next[1];
        }
    }

    /**
     * Records only the callbacks the tests await; the rest are ignored so they never clog the
     * queue.
     */
    private final class Recorder implements ListenerInfo, FileListener {
        private void add(String event, Object value) {
            events.add(new Object[]{event, value});
        }

        @Override public void onSyncStarted() { }
        @Override public void onSyncProgress(OperationResult result) { add("progress", result); }
        @Override public void onSyncPaused(OperationResult result) { add("paused", result); }
        @Override public void onSyncFinished(OperationResult result) { add("finished", result); }
        @Override public void onSyncAborted(OperationResult result) { add("aborted", result); }
        @Override public void onCardEvent(CardEvent event, Card card, InterfaceType type) { }
        @Override public void onCardNotified(CardEvent event, Card card, InterfaceType type) { }
        @Override public void onCardUpdated(Card card, InterfaceType type) { }
        @Override public void onCardStatusChanged(Card card, InterfaceType type) { }
        @Override public void onDeploymentChanged(OperationResult result) { add("deployChanged", result); }
        @Override public void onDeploymentError(OperationResult result) { add("deployError", result); }
        @Override public void onCardRemoved(Card card) { }
    }
}
