package sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.telmerex.mobile.app.eka.R;
import com.telmerex.mobile.app.eka.gui.MainActivity;
import com.telmerex.mobile.app.eka.gui.RegistrationKeyEntryActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backend.FileUpdate;
import app.core.ErrorDetail;
import app.core.SdkError;
import app.connection.CardInfo;
import app.model.NeonFile;
import app.model.SdkFile;
import app.sdk.DetailedSdkException;
import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkController;
import app.sdk2.CardManager;
import app.sdk2.SdkWrapper;
import app.storage.StorageHandler;
import app.types.FileMode;

import sdk.api.SdkApi;
import sdk.errors.SdkException;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;
import sdk.model.ActivationState;
import sdk.model.Card;
import sdk.model.CardState;
import sdk.model.DefaultType;
import sdk.model.ErrorInfo;
import sdk.model.FileKeyMode;
import sdk.model.InterfaceType;
import sdk.model.OperationResult;
import sdk.model.PushProvider;
import sdk.model.ResultCode;

/**
 * The SDK engine's jobs as the app joins it: SdkWrapper, CardManager and the screens over
 * SecureSdkFacade.getInstance over SdkController and its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() throws Exception {
        for (Class<?> type : new Class<?>[]{SecureSdkFacade.class, SdkWrapper.class, CardManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Opens the main screen with Bluetooth granted, which builds SdkWrapper and initializes the SDK. */
    private SdkWrapper openApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return SdkWrapper.getInstance();
    }

    private SdkApi startedFacade() throws SdkException {
        SdkApi facade = SecureSdkFacade.getInstance(context);
        facade.start(4660, "user", "secret", "https://localhost:8443/");
        return facade;
    }

    private SdkController engine() throws Exception {
        Field field = SecureSdkFacade.class.getDeclaredField("engine");
        field.setAccessible(true);
        return (SdkController) field.get(SecureSdkFacade.getInstance(context));
    }

    /** The state a finished registration leaves, written through the engine's own storage calls. */
    private SdkController registered() throws Exception {
        SdkController engine = engine();
        engine.storeDeviceId("AQIDBA==");
        engine.storeRegistered(true);
        return engine;
    }

    /** A file as the backend's synchronisation hands it to the engine. */
    private Card file(SdkController engine, long fileId, String state) throws Exception {
        engine.handleFileUpdate(FileUpdate.fromJson(new JSONObject().put("name", "card" + fileId).put("version", 1)
                .put("fileId", fileId).put("projectId", 7).put("interfaceData", "if" + fileId).put("state", state)));
        for (Object card : SecureSdkFacade.getInstance(context).getAllFiles()) {
            if (((Card) card).getFileId() == fileId) return (Card) card;
        }
        throw new AssertionError("file " + fileId + " not listed");
    }

    private CardInfo cardInfo(CardManager cards, long fileId) {
        cards.reloadCards();
        for (CardInfo card : cards.getCards()) {
            if (card.getSource().getFileId() == fileId) return card;
        }
        throw new AssertionError("card " + fileId + " not listed");
    }

    private List<SdkFile> storedAfterRestart(SdkController engine) throws Exception {
        StorageHandler storage = new StorageHandler(context, engine);
        storage.open();
        return storage.loadFiles();
    }

    interface Call {
        void run() throws Exception;
    }

    private static OperationResult failure(Call call) throws Exception {
        try {
            call.run();
        } catch (SdkException e) {
            return e.getOperationResult();
        }
        throw new AssertionError("no SdkException");
    }

    private static void assertError(ErrorInfo.ErrorCode code, ResultCode result, Call call) throws Exception {
        OperationResult op = failure(call);
        assertEquals(op.getErrorMessage(), code, op.getStatus().getSdkErrorCode());
        assertEquals(code.getCode(), op.getStatus().getErrorCode());
        assertEquals(result, op.getCode());
        assertFalse(op.isOk());
    }

    @Test
    public void mainScreenStartsAndInitializesTheSdk() {
        SdkWrapper sdk = openApp();
        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegistered());
        assertEquals("3.1.0.0", sdk.getCurrentProject());
    }

    @Test
    public void registrationKeyIsQueuedAsLcMessage() throws Exception {
        openApp();
        SdkController engine = registered();
        RegistrationKeyEntryActivity screen = Robolectric.buildActivity(RegistrationKeyEntryActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtRegKey0)).setText("abcd-1234-efgh-5678");
        screen.submitRegistrationKey(null);

        assertEquals(1, engine.getLcCounter());
        engine.markAllLcMessagesPending();
        JSONArray pending = engine.fetchPendingLcMessages();
        assertEquals(1, pending.length());
        JSONObject message = pending.getJSONObject(0);
        assertEquals("MOB", message.getString("source"));
        assertEquals("LCMOB", message.getString("type"));
        JSONObject payload = new JSONObject(new String(Base64.decode(message.getString("data"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(1, payload.getInt("version"));
        assertEquals("ABCD1234EFGH5678", payload.getString("registrationKey"));
        engine.clearPendingLcMessages();
        assertEquals(0, engine.getLcCounter());
    }

    @Test
    public void globalAndProjectDefaultsOfDeployedFiles() throws Exception {
        SdkWrapper sdk = openApp();
        SdkController engine = registered();
        Card first = file(engine, 1, "deployed");
        Card second = file(engine, 2, "deployed");
        CardManager cards = CardManager.getInstance(context);
        cards.setMobileAppDefault(cardInfo(cards, 1), true);
        cards.setLcProjectDefault(cardInfo(cards, 2), true);
        assertTrue(sdk.isDefaultFile(first, DefaultType.MOBILE_APP_DEFAULT));
        assertFalse(sdk.isDefaultFile(first, DefaultType.LC_PROJECT_DEFAULT));
        assertTrue(sdk.isDefaultFile(second, DefaultType.LC_PROJECT_DEFAULT));

        // one default per mode: the second file takes the global default from the first
        cards.setMobileAppDefault(cardInfo(cards, 2), true);
        assertFalse(sdk.isDefaultFile(first, DefaultType.MOBILE_APP_DEFAULT));
        assertTrue(sdk.isDefaultFile(second, DefaultType.MOBILE_APP_DEFAULT));
        // unsetting a file that is not the default leaves the default alone
        assertTrue(sdk.setDefaultFile(first, DefaultType.MOBILE_APP_DEFAULT, false));
        assertTrue(sdk.isDefaultFile(second, DefaultType.MOBILE_APP_DEFAULT));

        for (SdkFile stored : storedAfterRestart(engine)) {
            assertEquals(stored.getFileId() == 2, stored.isDefault(FileMode.GLOBAL_DEFAULT));
            assertEquals(stored.getFileId() == 2, stored.isDefault(FileMode.PROJECT_DEFAULT));
        }
    }

    @Test
    public void onlyKnownDeployedFilesBecomeDefaultOrActive() throws Exception {
        openApp();
        SdkController engine = registered();
        SdkApi facade = SecureSdkFacade.getInstance(context);
        Card available = file(engine, 3, "available");
        assertError(ErrorInfo.ErrorCode.NEON_FILE_IN_WRONG_STATE, ResultCode.GENERAL_ERROR,
                () -> facade.setFileDefault(available, DefaultType.MOBILE_APP_DEFAULT, true));
        assertError(ErrorInfo.ErrorCode.NEON_FILE_IN_WRONG_STATE, ResultCode.SET_NEON_FILE_ACTIVE_FAILED,
                () -> facade.setNeonFileActive(available, true));
        Card unknown = new NeonFile(FileUpdate.fromJson(new JSONObject().put("name", "other").put("version", 1)
                .put("interfaceData", "other").put("state", "deployed")).toSdkFile());
        assertError(ErrorInfo.ErrorCode.NEON_FILE_NOT_FOUND, ResultCode.GENERAL_ERROR,
                () -> facade.isFileDefault(unknown, DefaultType.LC_PROJECT_DEFAULT));
    }

    @Test
    public void activatingAFileIsStoredAndShown() throws Exception {
        SdkWrapper sdk = openApp();
        SdkController engine = registered();
        file(engine, 4, "deployed");
        CardManager cards = CardManager.getInstance(context);
        CardInfo card = cardInfo(cards, 4);
        cards.activateCard(card);
        assertTrue(card.active);
        assertTrue(sdk.getAllFiles().get(0).isActivated());
        assertTrue(storedAfterRestart(engine).get(0).isActive());

        // a preselected card keeps the flag when the list is refreshed from the SDK
        cards.setPreselected(card, true);
        cards.refreshCards();
        assertTrue(cards.getCards().get(0).preselected);

        cards.deactivateCard(card);
        assertFalse(card.active);
        assertFalse(card.getSource().isActivated());
        assertFalse(sdk.getAllFiles().get(0).isActivated());
        assertFalse(storedAfterRestart(engine).get(0).isActive());
    }

    @Test
    public void listenersAddedBeforeStartReceiveEvents() throws Exception {
        SdkApi facade = SecureSdkFacade.getInstance(context);
        List<ActivationState> states = new ArrayList<>();
        List<OperationResult> unregistered = new ArrayList<>();
        facade.setScanListener(new ScanListener() {
            public void onActivationChanged(InterfaceType type, ActivationState state) {
                states.add(state);
            }

            public void onCardFound(long id, CardState state, InterfaceType type) {
            }

            public void onCardRemoved(long id, CardState state, InterfaceType type) {
            }
        });
        ListenerInfo statusListener = new ListenerInfo() {
            public void onSyncStarted() {
            }

            public void onSyncProgress(OperationResult result) {
            }

            public void onSyncPaused(OperationResult result) {
                unregistered.add(result);
            }

            public void onSyncFinished(OperationResult result) {
            }

            public void onSyncAborted(OperationResult result) {
            }
        };
        facade.addStatusListener(statusListener);
        facade.start(4660, "user", "secret", "https://localhost:8443/");
        assertEquals(3, states.size());

        facade.reset();
        assertEquals(1, unregistered.size());
        assertEquals(ErrorInfo.ErrorCode.SDK_NOT_REGISTERED, unregistered.get(0).getStatus().getSdkErrorCode());
        assertEquals(ErrorInfo.ErrorType.SDK_ERROR, unregistered.get(0).getStatus().getErrorType());

        // a removed listener hears nothing more
        facade.removeStatusListener(statusListener);
        facade.reset();
        assertEquals(1, unregistered.size());
    }

    @Test
    public void aRegistrationIsStoredOnlyWhilePending() throws Exception {
        startedFacade();
        SdkController engine = engine();
        SdkError ok = new SdkError(SdkError.SdkStatusCode.OK, new ErrorDetail(0, "OK"));
        // answered before any registration started, and after the started one was cancelled
        for (int i = 0; i < 2; i++) {
            try {
                engine.finishRegistration(ok, "phone");
                fail("registration finished without a pending one");
            } catch (DetailedSdkException expected) {
            }
            assertFalse(engine.isRegistered());
            engine.setPendingRegistration(ok, "AQIDBA==");
            engine.cancelRegistration(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "refused"));
        }
    }

    @Test
    public void facadeChecksAnswerWithTheirErrors() throws Exception {
        SdkApi facade = SecureSdkFacade.getInstance(context);
        assertFalse(facade.isStarted());
        assertError(ErrorInfo.ErrorCode.NOT_STARTED, ResultCode.GENERAL_ERROR, facade::isRegistered);
        assertError(ErrorInfo.ErrorCode.NOT_STARTED, ResultCode.LC_MESSAGE_TO_BACKEND_FAILED,
                () -> facade.sendMessageToBackend(new byte[1]));
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.GENERAL_ERROR, () -> facade.addFileListener(null));
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.GENERAL_ERROR, () -> facade.setScanListener(null));

        startedFacade();
        assertError(ErrorInfo.ErrorCode.SDK_NOT_REGISTERED, ResultCode.LC_MESSAGE_TO_BACKEND_FAILED,
                () -> facade.sendMessageToBackend(new byte[1]));
        assertError(ErrorInfo.ErrorCode.SDK_NOT_REGISTERED, ResultCode.GENERAL_ERROR,
                () -> facade.registerPushToken("token", PushProvider.FCM));

        registered();
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.LC_MESSAGE_TO_BACKEND_FAILED,
                () -> facade.sendMessageToBackend(new byte[32769]));
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.LC_MESSAGE_SEND_FAILED,
                () -> facade.sendLcMessage(new byte[201], FileKeyMode.PLAIN, InterfaceType.BLE_CENTRAL));
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.PASSWORD_SEND_FAILED,
                () -> facade.sendPassword(new byte[201], InterfaceType.BLE_CENTRAL));
        assertError(ErrorInfo.ErrorCode.WRONG_PARAMETER, ResultCode.GENERAL_ERROR,
                () -> facade.registerPushToken(new String(new char[2049]).replace('\0', '\u00e9'), PushProvider.FCM));
        facade.sendMessageToBackend(new byte[32768]);
        assertEquals(1, engine().getLcCounter());
    }

    @Test
    public void lcQueueKeepsItsByteBudgetAndLimit() throws Exception {
        SdkApi facade = startedFacade();
        SdkController engine = registered();
        for (int i = 0; i < 20; i++) {
            facade.sendMessageToBackend(new byte[32768]);
        }
        engine.markAllLcMessagesPending();
        JSONArray pending = engine.fetchPendingLcMessages();
        int size = pending.toString().getBytes(StandardCharsets.UTF_8).length;
        assertTrue(size + " bytes", size <= 800 * 1024 && size > 800 * 1024 - 50_000);
        engine.clearPendingLcMessages();
        assertEquals(20 - pending.length(), engine.getLcCounter());

        for (int i = engine.getLcCounter(); i < 50_000; i++) {
            facade.sendMessageToBackend(new byte[0]);
        }
        assertError(ErrorInfo.ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL, ResultCode.LC_MESSAGE_TO_BACKEND_FAILED,
                () -> facade.sendMessageToBackend(new byte[0]));
        assertEquals(50_000, engine.getLcCounter());
    }
}
