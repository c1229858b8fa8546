/*
 * Implements PluginHandler on Android in two roles that share the active set, the listener and the
 * card identity. As BLE central, scan callbacks feed readers to the engine, connectReader opens
 * one ReaderLink at a time, and outgoing frames pass through that link's queue one GATT write at a
 * time. As card, CardEmulationService and CardServer pass requests to answer, which keeps a
 * CardSession per reader and finds the selected file through answeringFile and the engine.
 * Deployed file names persist in SharedPreferences. bind must run first: it sets the adapter,
 * configures scanner and advertiser and publishes running.
 */
package app.pluginclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.ble.AdvertiseListener;
import app.ble.BleAdvertiser;
import app.ble.BleScanner;
import app.ble.ScanListener;

import app.core.ErrorDetail;
import app.core.FileName;
import app.core.ReaderInfo;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.FileEvent;
import app.model.SdkFile;

import app.plugin.ErrorCode;
import app.plugin.PluginException;
import app.plugin.PluginHandler;

import app.sdk.DetailedSdkException;
import app.sdk.SdkApi;

import app.types.FileMode;
import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;
import app.types.MessageCallback;

/**
 * The RF side: which interfaces the device supports and has enabled (BluetoothAdapter, NfcAdapter
 * and PackageManager), which are active, and which files are deployed to them. BLE central scans
 * for readers with BleScanner and connects to one over GATT; BLE peripheral advertises with
 * BleAdvertiser; NFC HCE is state only. Status changes and reader events are reported to the
 * engine.
 *
 * A connected reader offers EXCHANGE_SERVICE: it notifies frames on READER_OUT and the app writes
 * frames to READER_IN. Byte 0 of a frame is its kind (FRAME_*), the rest its payload.
 *
 * The phone is the card for readers: over NFC HCE (CardEmulationService, selected by AID) and as
 * BLE peripheral (MOBILE_SERVICE: a reader writes a request to CARD_REQUEST and reads the answer
 * from CARD_ANSWER). Requests are command APDUs "CLA INS P1 P2 [Lc data]", answers are the data
 * followed by a status word (SW_*):
 * - 00 A4 04 00 07 AID: the app's AID, as NFC selects it.
 * - 80 A4 00 00 08 id: selects the file that answers for the 8-byte id the reader addresses (see
 *   answeringFile); SW_NOT_FOUND if none does.
 * - 80 B0 00 00: reads the selected file's interface data; SW_NO_FILE if none is selected.
 * - 80 E2 00 00 Lc message: an LC message from the reader about the selected file, for the backend.
 * A request on an interface that is not active gets SW_NOT_ACTIVE, an unknown one SW_UNKNOWN.
 */
public class PluginClient implements PluginHandler, ScanListener, AdvertiseListener {

    /** Service UUIDs readers advertise; a reader in its secondary mode advertises the second. */
    public static final UUID PRIMARY_SERVICE = UUID.fromString("5e1c0001-7a3b-4d0e-9f21-6b8e4c2a1d01");
    public static final UUID SECONDARY_SERVICE = UUID.fromString("5e1c0002-7a3b-4d0e-9f21-6b8e4c2a1d01");
    /** Service UUID the app advertises as BLE peripheral. */
    public static final UUID MOBILE_SERVICE = UUID.fromString("5e1c0003-7a3b-4d0e-9f21-6b8e4c2a1d01");
    /** The GATT service of a reader for LC messages and passwords. */
    public static final UUID EXCHANGE_SERVICE = UUID.fromString("5e1c0010-7a3b-4d0e-9f21-6b8e4c2a1d01");
    public static final UUID READER_OUT = UUID.fromString("5e1c0011-7a3b-4d0e-9f21-6b8e4c2a1d01");
    public static final UUID READER_IN = UUID.fromString("5e1c0012-7a3b-4d0e-9f21-6b8e4c2a1d01");
    /** The characteristics of MOBILE_SERVICE that a reader writes its request to and reads the answer from. */
    public static final UUID CARD_REQUEST = UUID.fromString("5e1c0004-7a3b-4d0e-9f21-6b8e4c2a1d01");
    public static final UUID CARD_ANSWER = UUID.fromString("5e1c0005-7a3b-4d0e-9f21-6b8e4c2a1d01");
    /**
     * The descriptor written with ENABLE_NOTIFICATION_VALUE in onServicesDiscovered, so that the
     * reader's notifications on READER_OUT are delivered.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The first byte of every exchange frame; send prepends it and receive dispatches on it.
     */
    public static final byte FRAME_LC_PLAIN = 0x01;
    public static final byte FRAME_LC_ENCRYPTED = 0x02;
    public static final byte FRAME_PASSWORD = 0x03;

    /**
     * Matched against byte 1 of a request, the INS byte; CLA, P1 and P2 are not checked except CLA
     * for select.
     */
    public static final byte INS_SELECT = (byte) 0xA4;
    public static final byte INS_READ = (byte) 0xB0;
    public static final byte INS_LC_MESSAGE = (byte) 0xE2;
    /**
     * Status words end every card answer. The static arrays are handed out only as clones or
     * copies, so their contents never change.
     */
    public static final byte[] SW_OK = {(byte) 0x90, 0x00};
    public static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    public static final byte[] SW_NO_FILE = {0x69, (byte) 0x85};
    public static final byte[] SW_NOT_ACTIVE = {0x69, (byte) 0x86};
    public static final byte[] SW_UNKNOWN = {0x6D, 0x00};
    public static final byte[] SW_FAILED = {0x6F, 0x00};

    /** The plugin that CardEmulationService hands NFC commands to. */
    static PluginClient running;

    /** Frames waiting to be written to the reader, at most. */
    private static final int MAX_QUEUED = 16;

    private final Context context;
    private SdkApi listener;
    private BluetoothAdapter adapter;
    private final BleScanner scanner = new BleScanner();
    private final BleAdvertiser advertiser = new BleAdvertiser();
    /**
     * Main-looper handler used only to run and cancel the connection timeout of a ReaderLink.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver stateReceiver;
    /**
     * Interfaces whose activation has been confirmed; guarded by this and changed only through
     * setActive or halt.
     */
    private final Set<InterfaceId> active = EnumSet.noneOf(InterfaceId.class);
    /**
     * Devices seen while scanning, by address, so that connectReader can reuse the BluetoothDevice
     * object.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * The single reader connection, pending or connected; replaced by connectReader and cleared by
     * closeLink or a failing link.
     */
    private ReaderLink link;
    // The files deployed to the plugin, kept across restarts as "name\nversion" keys.
    private final Map<FileName, SdkFile> deployed = new LinkedHashMap<>();
    private final SharedPreferences deployedStore;
    private byte[] sdkVersion;
    private byte[] deviceId;
    private SecurityCategory securityCategory;
    // what readers address, as the last activation of a card interface gave it
    private long cardId;
    private InterfaceMode cardMode = InterfaceMode.MobileAppIdMode;
    // readers reading the phone, by address (the interface's name for NFC), and the reads per file
    private final Map<String, CardSession> sessions = new HashMap<>();
    /**
     * The last answer computed for each BLE reader, held until the reader reads CARD_ANSWER or
     * departs.
     */
    private final Map<String, byte[]> bleAnswers = new HashMap<>();
    /**
     * Counts kept in memory only, so they restart at zero with each PluginClient.
     */
    private final Map<FileName, Long> reads = new HashMap<>();
    private BluetoothGattServer gattServer;

    /**
     * The same shared instance is returned by getFileInfo for every deployed file.
     */
    private static final FileInfo VALID = () -> true;

    public PluginClient(Context context) {
        this.context = context;
        this.deployedStore = context.getSharedPreferences("plugin_files", Context.MODE_PRIVATE);
        for (String key : deployedStore.getAll().keySet()) {
            // The version follows the last newline: "door\n3" gives name "door" and version 3. A
            // key without a newline gives cut -1 and a failing substring; a key with a non-numeric
            // version fails the parse. Both are removed from the store.
            int cut = key.lastIndexOf('\n');
            try {
                deployed.put(new FileName(key.substring(0, cut), Integer.parseInt(key.substring(cut + 1))), null);
            } catch (Exception e) {
                deployedStore.edit().remove(key).apply();
            }
        }
    }

    private static PluginException error(ErrorCode code, String message) {
        return new PluginException(pluginError(code, message));
    }

    /**
     * Wraps a plugin ErrorCode's number and a message as a PLUGIN_ERROR; used both for thrown
     * exceptions and for connect errors reported to the listener.
     */
    private static SdkError pluginError(ErrorCode code, String message) {
        return new SdkError(SdkError.SdkStatusCode.PLUGIN_ERROR, new ErrorDetail(code.getCode(), message));
    }

    @Override
    public void setListener(SdkApi listener) {
        this.listener = listener;
    }

    /**
     * Gets the adapter, configures scanner and advertiser, and follows the Bluetooth and NFC
     * adapter states.
     */
    @Override
    public synchronized void bind() throws PluginException {
        if (context == null) {
            throw error(ErrorCode.GENERAL_ERROR, "No context for the plugin");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null on a device without a Bluetooth service. isBluetoothOn and
        // getSupportedInterfaces then report BLE as off and unsupported.
        adapter = manager == null ? null : manager.getAdapter();
        scanner.configure(adapter, this, true, PRIMARY_SERVICE, SECONDARY_SERVICE);
        advertiser.configure(adapter, this, false, MOBILE_SERVICE, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        // Published here so that NFC commands reach this plugin from the moment it is bound.
        running = this;
        // Registered only once, so binding again does not add a second receiver. stop unregisters
        // it.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // When Bluetooth goes off, scanning and advertising are stopped so no stale
                    // session remains. All three interfaces are then reported again, which also
                    // covers NFC adapter changes; an error is dropped because a broadcast has no
                    // caller to receive it.
                    if (!isBluetoothOn()) {
                        scanner.stop();
                        advertiser.stopAdvertising();
                    }
                    try {
                        reportInterfaceStates();
                    } catch (PluginException ignored) {
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Reports the current hardware state of every interface.
     */
    @Override
    public void reportInterfaceStates() throws PluginException {
        // Reports are sent in this fixed order; an exception from the first stops the other two.
        report(InterfaceId.BLE_CENTRAL);
        report(InterfaceId.BLE_PERIPHERAL);
        report(InterfaceId.HCE);
    }

    /**
     * An interface counts as enabled only when the device supports it and its adapter is on; for
     * HCE that is NFC, for both BLE roles Bluetooth.
     */
    private boolean isEnabled(InterfaceId interfaceId) throws PluginException {
        SupportedInterfaces supported = getSupportedInterfaces();
        switch (interfaceId) {
            case BLE_CENTRAL:
                return supported.isBleCentralSupported() && isBluetoothOn();
            case BLE_PERIPHERAL:
                return supported.isBlePeripheralSupported() && isBluetoothOn();
            case HCE:
                return supported.isHceSupported() && isNfcOn();
            default:
                return false;
        }
    }

    private void report(InterfaceId interfaceId) throws PluginException {
        boolean enabled = isEnabled(interfaceId);
        InterfaceStatus status;
        synchronized (this) {
            // Hardware off wins over the active flag. Example: HCE active but NFC switched off
            // reports HARDWARE_DISABLED; NFC on reports ACTIVATED, and not active reports
            // HARDWARE_ENABLED.
            status = !enabled ? InterfaceStatus.HARDWARE_DISABLED
                    : active.contains(interfaceId) ? InterfaceStatus.ACTIVATED : InterfaceStatus.HARDWARE_ENABLED;
        }
        if (listener != null) {
            listener.updateInterfaceStatus(interfaceId, status);
        }
    }

    /**
     * Reports the interface only when its active state changes.
     */
    private void setActive(InterfaceId interfaceId, boolean on) {
        synchronized (this) {
            // add and remove return false when nothing changes, so a repeated start or stop
            // callback produces no second report.
            if (!(on ? active.add(interfaceId) : active.remove(interfaceId))) {
                return;
            }
        }
        try {
            report(interfaceId);
        } catch (PluginException ignored) {
        }
    }

    private boolean isBluetoothOn() {
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    private boolean isNfcOn() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        return nfc != null && nfc.isEnabled();
    }

    /**
     * Stops the interfaces and no longer follows the adapter states.
     */
    @Override
    public void stop() {
        // After this, adapter changes are no longer followed, so interface states are reported
        // again only on explicit calls.
        halt();
        synchronized (this) {
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
        }
    }

    private void halt() {
        scanner.stop();
        advertiser.stopAdvertising();
        closeGattServer();
        // Closing with ABORTED_BY_APP reports a pending connection as aborted, and a connected
        // reader as disconnected.
        closeLink(ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP);
        synchronized (this) {
            // Cleared directly rather than through setActive, so halt itself reports no status
            // change.
            active.clear();
        }
    }

    /**
     * Stops the interfaces and forgets the deployed files and the device id; the adapter states
     * are still followed, since the registration that follows keeps this plugin.
     */
    @Override
    public void cleanUp() {
        halt();
        synchronized (this) {
            // Names, stored keys and the device id are forgotten. Read counts, card sessions and
            // the card identity are kept.
            deployed.clear();
            deployedStore.edit().clear().apply();
            deviceId = null;
        }
    }

    @Override
    public synchronized void configure(byte[] sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public synchronized void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public synchronized void setSecurityCategory(SecurityCategory securityCategory) {
        this.securityCategory = securityCategory;
    }

    @Override
    public SupportedInterfaces getSupportedInterfaces() throws PluginException {
        if (context == null) {
            throw error(ErrorCode.GENERAL_ERROR, "No context for the plugin");
        }
        PackageManager pm = context.getPackageManager();
        boolean central;
        boolean advertise;
        try {
            // getBluetoothLeScanner gives null while Bluetooth is off, so central also reads as
            // unsupported then.
            central = adapter != null && adapter.getBluetoothLeScanner() != null;
            advertise = adapter != null && advertiser.isSupported();
        } catch (SecurityException e) {
            central = false;
            advertise = false;
        }
        // HCE support comes from the package manager feature alone, independent of the NFC
        // adapter's state.
        boolean hce = pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        return new SupportedInterfaces(central, advertise, hce);
    }

    /**
     * BLE central starts scanning unless the scanner is rate limited; BLE peripheral opens its GATT
     * server and starts advertising. Both report ACTIVATED once the scanner or advertiser confirms.
     * For BLE peripheral and NFC HCE, mobileAppId and mode say what readers address.
     */
    @Override
    public boolean activateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws PluginException {
        if (interfaceId != InterfaceId.BLE_CENTRAL) {
            synchronized (this) {
                // Only the card roles change the identity readers address; activating BLE central
                // leaves it as it was.
                cardId = mobileAppId;
                cardMode = mode;
            }
        }
        switch (interfaceId) {
            case BLE_CENTRAL:
                // The rate check runs before start, so an overloaded scanner throws
                // INTERFACE_OVERLOAD and no scan begins.
                if (scanner.isRateLimited()) {
                    throw error(ErrorCode.INTERFACE_OVERLOAD, "Too many scans started, try again later");
                }
                scanner.start();
                // true only means the scan was requested; onScanStateChanged later marks the
                // interface active.
                return true;
            case BLE_PERIPHERAL:
                // Any previous server is closed first so that reactivation never leaves two GATT
                // servers open.
                closeGattServer();
                openGattServer();
                advertiser.startAdvertising();
                return true;
            case HCE:
                // HCE has nothing to start, so it is marked active and reported at once.
                setActive(interfaceId, true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean deactivateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) throws PluginException {
        // mobileAppId and mode are not needed to stop an interface.
        switch (interfaceId) {
            case BLE_CENTRAL:
                scanner.stop();
                closeLink(ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP);
                break;
            case BLE_PERIPHERAL:
                advertiser.stopAdvertising();
                closeGattServer();
                break;
            case HCE:
                break;
            default:
                return false;
        }
        // Reports only if the interface was active; deactivating an inactive one still returns
        // true.
        setActive(interfaceId, false);
        return true;
    }

    //// BleScanner and BleAdvertiser events

    @Override
    public void onScanStateChanged(boolean enabled) {
        setActive(InterfaceId.BLE_CENTRAL, enabled);
    }

    @Override
    public void onScanStopped(boolean scanning) {
        // The scanning argument is not consulted; any stop deactivates BLE central.
        setActive(InterfaceId.BLE_CENTRAL, false);
    }

    /**
     * The reader's UUID is derived from its address, so every frame of one reader carries the
     * same UUID. The payload is the first manufacturer specific data entry.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, boolean primary, SparseArray manufacturerData, int rssi, int txPower, long timestamp) {
        String address = device.getAddress();
        synchronized (this) {
            devices.put(address, device);
        }
        // Index 0 of the SparseArray is its smallest key. No manufacturer data gives an empty
        // payload.
        byte[] payload = manufacturerData != null && manufacturerData.size() > 0 ? (byte[]) manufacturerData.valueAt(0) : new byte[0];
        ReaderInfo info = new ReaderInfo(readerUuid(address), address, primary, payload, rssi, txPower, timestamp);
        if (listener != null) {
            listener.notifyReaderInfo(InterfaceId.BLE_CENTRAL, info);
        }
    }

    private static UUID readerUuid(String address) {
        // nameUUIDFromBytes builds a name-based UUID from the address text, so the same address
        // always yields the same UUID across scans and restarts.
        return UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onAdvertisingStateChanged(boolean started) {
        setActive(InterfaceId.BLE_PERIPHERAL, started);
    }

    @Override
    public void onAdvertisingStopped() {
        setActive(InterfaceId.BLE_PERIPHERAL, false);
    }

    //// files

    @Override
    public synchronized void setFileState(SdkFile file) throws PluginException {
        try {
            // A fresh FileName is built from name and version to serve as the map key.
            FileName name = new FileName(file.getFileName().getName(), file.getFileName().getVersion());
            // Example: name "door" and version 3 give the stored key "door\n3", which the
            // constructor splits back on restart.
            String key = name.getName() + "\n" + name.getVersion();
            if (file.isInstalled()) {
                deployed.put(name, file);
                deployedStore.edit().putBoolean(key, true).apply();
            } else {
                deployed.remove(name);
                deployedStore.edit().remove(key).apply();
            }
        } catch (Exception e) {
            // Any failure, such as a file without a name, becomes GENERAL_ERROR "File not valid";
            // the map and the store may then be left unchanged.
            throw error(ErrorCode.GENERAL_ERROR, "File not valid");
        }
    }

    @Override
    public synchronized List<FileName> getMetaData() {
        // A copy in first-deployed order, so answeringFile can iterate it outside the lock while
        // files change.
        return new ArrayList<>(deployed.keySet());
    }

    @Override
    public synchronized FileInfo getFileInfo(FileName fileName) throws PluginException {
        if (!deployed.containsKey(fileName)) {
            // A name that is not deployed gives FILE_NOT_FOUND; the plugin checks nothing else
            // about a deployed file.
            throw error(ErrorCode.FILE_NOT_FOUND, "File not found " + fileName);
        }
        return VALID;
    }

    //// readers

    @Override
    public void sendPassword(byte[] password, InterfaceId interfaceId, long timeout) throws PluginException {
        // Wrapped as a FRAME_PASSWORD frame. A full queue gives LC_SERVICE0_QUEUE_FULL, and no
        // connected reader gives GENERAL_ERROR.
        connectedLink(interfaceId).send(FRAME_PASSWORD, password, ErrorCode.LC_SERVICE0_QUEUE_FULL);
    }

    @Override
    public void sendMessage(byte[] message, MessageCallback callback, InterfaceId interfaceId) throws PluginException {
        // PLAIN maps to FRAME_LC_PLAIN; every other callback maps to FRAME_LC_ENCRYPTED.
        byte kind = callback == MessageCallback.PLAIN ? FRAME_LC_PLAIN : FRAME_LC_ENCRYPTED;
        connectedLink(interfaceId).send(kind, message, ErrorCode.LC_MESSAGE_QUEUE_FULL);
    }

    private synchronized ReaderLink connectedLink(InterfaceId interfaceId) throws PluginException {
        // Readers are reachable only as BLE central, and only after service discovery has set
        // connected; a pending link is refused.
        if (interfaceId != InterfaceId.BLE_CENTRAL || link == null || !link.connected) {
            throw error(ErrorCode.GENERAL_ERROR, "No reader connected on " + interfaceId);
        }
        return link;
    }

    /**
     * Connects to the reader over GATT; a connection still pending is given up first. timeout is
     * in milliseconds (0: none); a reader that has not connected by then gets a timeout error.
     */
    @Override
    public void connectReader(ReaderInfo readerInfo, int timeout) throws PluginException {
        BluetoothDevice device;
        synchronized (this) {
            device = devices.get(readerInfo.getAddress());
        }
        try {
            if (device == null && adapter != null) {
                // A reader not seen in this scan session is looked up by address; an address the
                // adapter rejects counts as not found.
                device = adapter.getRemoteDevice(readerInfo.getAddress());
            }
        } catch (IllegalArgumentException e) {
            device = null;
        }
        if (device == null) {
            throw error(ErrorCode.GENERAL_ERROR, "Reader not found " + readerInfo);
        }
        // The old link is closed first, so a pending one reports ABORTED_BY_APP before the new
        // attempt starts.
        closeLink(ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP);
        final ReaderLink newLink = new ReaderLink(readerInfo);
        synchronized (this) {
            // Published before connectGatt because callbacks may arrive at once on another thread.
            // fail detaches the link only when it is still the current one.
            link = newLink;
        }
        try {
            // autoConnect false asks for a direct connection attempt over LE rather than waiting
            // for the device to appear.
            newLink.gatt = device.connectGatt(context, false, newLink, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            newLink.gatt = null;
        }
        if (newLink.gatt == null) {
            synchronized (this) {
                // Nothing was started, so the link is dropped without a report and the caller gets
                // the exception instead.
                link = null;
            }
            throw error(ErrorCode.GENERAL_ERROR, "Connection to reader failed " + readerInfo);
        }
        if (timeout > 0) {
            // Cancelled when services are discovered or the link closes; otherwise fail reports
            // CONNECTION_FAILED_TIMEOUT.
            handler.postDelayed(newLink.timeoutTask, timeout);
        }
    }

    /**
     * Closes the current connection. A connected reader is reported disconnected, a pending one
     * as failed with the given code.
     */
    private void closeLink(ErrorCode code) {
        ReaderLink old;
        synchronized (this) {
            old = link;
            // The field is cleared under the lock, but close runs outside it because it calls into
            // the listener.
            link = null;
        }
        if (old != null) {
            old.close(code, "Connection to reader closed");
        }
    }

    //// the phone as card

    /**
     * The file that answers a reader addressing id. Of the active deployed interface files (in
     * ProjectIdMode those of project id; in MobileAppIdMode all, when id is the mobile app id), the
     * default of the mode answers, else the only one; null if none does.
     */
    private SdkFile answeringFile(long id) {
        InterfaceMode mode;
        synchronized (this) {
            mode = cardMode;
            // Example: mode MobileAppIdMode with cardId 42 and a reader addressing 7 gives null
            // before any file is examined. In ProjectIdMode every id passes here and is matched
            // against project ids below.
            if (mode != InterfaceMode.ProjectIdMode && id != cardId) {
                return null;
            }
        }
        FileMode defaultMode = mode == InterfaceMode.ProjectIdMode ? FileMode.PROJECT_DEFAULT : FileMode.GLOBAL_DEFAULT;
        List<SdkFile> candidates = new ArrayList<>();
        for (FileName name : getMetaData()) {
            SdkFile file;
            try {
                // The engine's current file is used, because the values in deployed may be null
                // after a restart. A file the engine cannot give is skipped.
                file = listener.getFileByName(name);
            } catch (DetailedSdkException e) {
                continue;
            }
            if (file.isActive() && file.getFileInterface() != null
                    && (mode != InterfaceMode.ProjectIdMode || file.getProjectId() == id)) {
                if (file.isDefault(defaultMode)) {
                    // The first default found answers at once, in the order of getMetaData.
                    return file;
                }
                candidates.add(file);
            }
        }
        // Example: two matching files with no default give null, so the reader gets SW_NOT_FOUND;
        // a single match answers even without a default mark.
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /**
     * Answers one request of a reader (format in the class comment). key names the reader's
     * session; its first request on an active interface reports the reader's arrival.
     */
    byte[] answer(String key, InterfaceId interfaceId, byte[] request) {
        CardSession session;
        boolean arrived = false;
        long id;
        InterfaceMode mode;
        synchronized (this) {
            // On an inactive interface, or with no listener, no session is created and no arrival
            // is reported.
            if (!active.contains(interfaceId) || listener == null) {
                return SW_NOT_ACTIVE.clone();
            }
            session = sessions.get(key);
            if (session == null) {
                session = new CardSession(interfaceId);
                sessions.put(key, session);
                arrived = true;
            }
            id = cardId;
            mode = cardMode;
        }
        if (arrived) {
            // Reported outside the lock because the listener may call back into this plugin.
            listener.notifyCardFound(id, mode, interfaceId);
        }
        // Even a malformed first request has already counted as an arrival.
        if (request == null || request.length < 4) {
            return SW_UNKNOWN.clone();
        }
        // Byte 4 is Lc, read unsigned. Example: 80 A4 00 00 08 followed by eight bytes gives those
        // eight bytes. A request of only four or five bytes gives empty data, and a request
        // shorter than Lc promises is padded with zeros.
        byte[] data = request.length > 5 ? Arrays.copyOfRange(request, 5, 5 + (request[4] & 0xff)) : new byte[0];
        switch (request[1]) {
            case INS_SELECT:
                // CLA 00 is the AID select, answered OK without checking the data or changing the
                // selection. Any other CLA selects by id.
                return request[0] == 0 ? SW_OK.clone() : select(session, data);
            case INS_READ:
                return read(session);
            case INS_LC_MESSAGE:
                return lcMessage(session, data);
            default:
                return SW_UNKNOWN.clone();
        }
    }

    private byte[] select(CardSession session, byte[] data) {
        // The previous selection ends first, so a failed select leaves nothing selected.
        deselect(session);
        // The eight bytes are read as a big-endian long, so 00 00 00 00 00 00 00 2A addresses id
        // 42. Any other length finds no file.
        SdkFile file = data.length == 8 ? answeringFile(ByteBuffer.wrap(data).getLong()) : null;
        if (file == null) {
            return SW_NOT_FOUND.clone();
        }
        session.file = file;
        listener.onFileEvent(FileEvent.SELECTED, file, session.interfaceId, file.getFileId(), 0);
        return SW_OK.clone();
    }

    private void deselect(CardSession session) {
        if (session.file != null) {
            listener.onFileEvent(FileEvent.DESELECTED, session.file, session.interfaceId, session.file.getFileId(), 0);
            session.file = null;
        }
    }

    /**
     * Reports the access and the read, with the file's reads since the start, and answers the
     * interface data.
     */
    private byte[] read(CardSession session) {
        SdkFile file = session.file;
        if (file == null) {
            return SW_NO_FILE.clone();
        }
        long count;
        synchronized (this) {
            // merge starts at 1, so the first read of a file reports count 1, and later reads add
            // one each.
            count = reads.merge(file.getFileName(), 1L, Long::sum);
        }
        byte[] data = Base64.decode(file.getFileInterface().getInterfaceData(), Base64.DEFAULT);
        listener.onFileEvent(FileEvent.ACCESSED, file, session.interfaceId, file.getFileId(), data.length);
        listener.notifyFileEvent(file, session.interfaceId, count, System.currentTimeMillis());
        // The answer is the decoded interface data followed by the two SW_OK bytes, so 3 data
        // bytes give a 5-byte answer.
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        System.arraycopy(SW_OK, 0, answer, data.length, 2);
        return answer;
    }

    private byte[] lcMessage(CardSession session, byte[] message) {
        if (session.file == null) {
            return SW_NO_FILE.clone();
        }
        try {
            // Stored against the selected file's interface. An engine failure gives SW_FAILED, and
            // the selection is kept.
            listener.storeReaderLcMessage(message, session.interfaceId, session.file.getFileInterface());
            return SW_OK.clone();
        } catch (DetailedSdkException e) {
            return SW_FAILED.clone();
        }
    }

    /**
     * The reader has gone: its selection ends and its departure is reported.
     */
    void depart(String key) {
        CardSession session;
        long id;
        InterfaceMode mode;
        synchronized (this) {
            // The pending BLE answer goes with the session, so a returning reader cannot read a
            // stale answer. An unknown key reports nothing.
            session = sessions.remove(key);
            bleAnswers.remove(key);
            id = cardId;
            mode = cardMode;
        }
        if (session != null && listener != null) {
            deselect(session);
            listener.notifyCardRemoved(id, mode, session.interfaceId);
        }
    }

    private void openGattServer() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothGattServer server;
        try {
            // Without a manager or permission there is no server. advertiser.startAdvertising is
            // still called afterwards, but readers find no service to write to.
            server = manager == null ? null : manager.openGattServer(context, new CardServer());
        } catch (SecurityException e) {
            server = null;
        }
        if (server == null) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(MOBILE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Requests are write-only and answers read-only, matching the two callbacks of CardServer.
        service.addCharacteristic(new BluetoothGattCharacteristic(CARD_REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(CARD_ANSWER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        server.addService(service);
        synchronized (this) {
            // Published only once the service is added, so respond never uses a server that has no
            // service yet.
            gattServer = server;
        }
    }

    private void closeGattServer() {
        BluetoothGattServer server;
        synchronized (this) {
            // Swapped out under the lock, so a concurrent respond sees either the old server or
            // none.
            server = gattServer;
            gattServer = null;
        }
        if (server != null) {
            try {
                server.close();
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    public String communicate(String tan) throws PluginException {
        // Always fails with GENERAL_ERROR.
        throw error(ErrorCode.GENERAL_ERROR, "Plugin communication not available");
    }

    /**
     * A reader reading the phone, and the file it selected.
     */
    private static final class CardSession {

        final InterfaceId interfaceId;
        /**
         * The file the reader selected; null until a successful select, and again after deselect
         * or a failed select.
         */
        SdkFile file;

        CardSession(InterfaceId interfaceId) {
            this.interfaceId = interfaceId;
        }
    }

    /**
     * The GATT server of BLE peripheral: the answer to a reader's request waits for its read.
     */
    private final class CardServer extends BluetoothGattServerCallback {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect ends the reader's session, keyed by the same address used in
                // answer.
                depart(device.getAddress());
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // A write to any other characteristic stores SW_UNKNOWN as the answer without touching
            // the session.
            byte[] answer = CARD_REQUEST.equals(characteristic.getUuid())
                    ? answer(device.getAddress(), InterfaceId.BLE_PERIPHERAL, value) : SW_UNKNOWN.clone();
            synchronized (PluginClient.this) {
                // Each write replaces the previous answer, so a reader must read before its next
                // request.
                bleAnswers.put(device.getAddress(), answer);
            }
            if (responseNeeded) {
                // The write is acknowledged with no value; the answer itself waits for the read.
                respond(device, requestId, 0, null);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            byte[] answer;
            synchronized (PluginClient.this) {
                answer = bleAnswers.get(device.getAddress());
            }
            if (answer == null || !CARD_ANSWER.equals(characteristic.getUuid())) {
                answer = new byte[0];
            }
            // Long values are read in pieces with growing offsets. Example: a 30-byte answer read
            // at offset 22 returns its last 8 bytes, and an offset past the end returns nothing.
            respond(device, requestId, offset, Arrays.copyOfRange(answer, Math.min(offset, answer.length), answer.length));
        }

        private void respond(BluetoothDevice device, int requestId, int offset, byte[] value) {
            BluetoothGattServer server;
            synchronized (PluginClient.this) {
                server = gattServer;
            }
            try {
                if (server != null) {
                    // Skipped once the server is closed, so late requests go unanswered.
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * One GATT connection to a reader and its queue of frames to write.
     */
    private final class ReaderLink extends BluetoothGattCallback {

        final ReaderInfo reader;
        /**
         * Set by connectReader right after construction.
         */
        BluetoothGatt gatt;
        /**
         * READER_IN, found during service discovery; send frames are written to it.
         */
        BluetoothGattCharacteristic in;
        /**
         * True only after service discovery succeeds; it gates connectedLink and decides between a
         * disconnect and a connect-error report.
         */
        boolean connected;
        boolean closed;
        /**
         * Android GATT runs one operation at a time. This flag holds later writes back until the
         * current write's callback clears it.
         */
        boolean writing;
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        final Runnable timeoutTask = () -> fail(ErrorCode.CONNECTION_FAILED_TIMEOUT, "Reader did not connect in time");

        ReaderLink(ReaderInfo reader) {
            this.reader = reader;
        }

        void close(ErrorCode code, String message) {
            boolean wasConnected;
            synchronized (this) {
                // Closing is one-way and happens once: a later close, fail or timeout returns here
                // without reporting again.
                if (closed) {
                    return;
                }
                closed = true;
                wasConnected = connected;
                connected = false;
                // Frames still waiting are dropped rather than written to a closing connection.
                queue.clear();
            }
            handler.removeCallbacks(timeoutTask);
            try {
                // Errors from disconnect or close are ignored so that the report below is always
                // reached.
                gatt.disconnect();
                gatt.close();
            } catch (RuntimeException ignored) {
            }
            if (listener == null) {
                return;
            }
            // A connected reader gets notifyDisconnected. A pending one gets notifyConnectError
            // with the given code and the reader in the message.
            if (wasConnected) {
                listener.notifyDisconnected(reader.getUuid(), InterfaceId.BLE_CENTRAL);
            } else {
                listener.notifyConnectError(pluginError(code, message + " " + reader), reader.getUuid(), InterfaceId.BLE_CENTRAL);
            }
        }

        void fail(ErrorCode code, String message) {
            synchronized (PluginClient.this) {
                // Only detaches itself, so a late failure of an old link cannot clear a newer
                // link.
                if (link == this) {
                    link = null;
                }
            }
            close(code, message);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The connection is not reported yet; it counts as connected only after the
                // exchange service is found.
                if (!g.discoverServices()) {
                    fail(ErrorCode.GENERAL_ERROR, "Service discovery failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A disconnect or any error status, before or after connecting, goes through fail;
                // close then chooses the report by the connected flag.
                fail(ErrorCode.GENERAL_ERROR, "Connection to reader failed, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(EXCHANGE_SERVICE) : null;
            BluetoothGattCharacteristic out = service == null ? null : service.getCharacteristic(READER_OUT);
            in = service == null ? null : service.getCharacteristic(READER_IN);
            if (out == null || in == null) {
                fail(ErrorCode.GENERAL_ERROR, "Reader offers no exchange service");
                return;
            }
            // Notifications need both this local switch and the descriptor write below on the
            // reader's side.
            g.setCharacteristicNotification(out, true);
            BluetoothGattDescriptor config = out.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                synchronized (this) {
                    // Set before the descriptor write so that a send arriving now waits.
                    // onDescriptorWrite clears it and starts the queued frames.
                    writing = true;
                }
                write(config);
            }
            synchronized (this) {
                // A timeout or close may have happened during discovery; such a link stays closed
                // and is not reported as connected.
                if (closed) {
                    return;
                }
                connected = true;
            }
            handler.removeCallbacks(timeoutTask);
            if (listener != null) {
                listener.notifyConnected(reader.getUuid(), System.currentTimeMillis(), reader.getRssi(), InterfaceId.BLE_CENTRAL);
            }
        }

        @SuppressWarnings("deprecation")
        private void write(BluetoothGattDescriptor config) {
            // From API 33 the value is passed in the call; older platforms need it set on the
            // descriptor first.
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (READER_OUT.equals(characteristic.getUuid())) {
                receive(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platforms deliver only this callback; it forwards the characteristic's current
            // value to the newer one.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        /**
         * An LC message goes to the engine with the key mode its frame names, a password request
         * as it is.
         */
        private void receive(byte[] frame) {
            if (frame == null || frame.length == 0 || listener == null) {
                return;
            }
            // Byte 0 is the kind and the rest the payload: 02 AA BB dispatches AA BB as
            // ENCRYPTED_MACED_FILE_KEYS, and a one-byte frame gives an empty payload.
            byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
            switch (frame[0]) {
                case FRAME_LC_PLAIN:
                    listener.dispatchMessage(payload, MessageCallback.PLAIN, InterfaceId.BLE_CENTRAL);
                    break;
                case FRAME_LC_ENCRYPTED:
                    listener.dispatchMessage(payload, MessageCallback.ENCRYPTED_MACED_FILE_KEYS, InterfaceId.BLE_CENTRAL);
                    break;
                case FRAME_PASSWORD:
                    listener.sendMessageRaw(payload, InterfaceId.BLE_CENTRAL);
                    break;
                // Frames of unknown kind are ignored.
                default:
                    break;
            }
        }

        void send(byte kind, byte[] payload, ErrorCode fullCode) throws PluginException {
            // Example: a password 11 22 becomes the frame 03 11 22.
            byte[] frame = new byte[payload.length + 1];
            frame[0] = kind;
            System.arraycopy(payload, 0, frame, 1, payload.length);
            synchronized (this) {
                if (queue.size() >= MAX_QUEUED) {
                    // Thrown with the caller's code, so password and message overloads are told
                    // apart.
                    throw error(fullCode, "Too many frames waiting for the reader");
                }
                queue.add(frame);
            }
            // Starts a write now if none is in flight; otherwise the write callback will pick this
            // frame up.
            writeNext();
        }

        @SuppressWarnings("deprecation")
        private void writeNext() {
            byte[] frame;
            synchronized (this) {
                // Nothing is started while a GATT operation is in flight, after close, or with an
                // empty queue.
                if (writing || closed || queue.isEmpty()) {
                    return;
                }
                frame = queue.poll();
                writing = true;
            }
            boolean started;
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the call returns a status code; GATT_SUCCESS means the write was
                // started.
                started = gatt.writeCharacteristic(in, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                in.setValue(frame);
                started = gatt.writeCharacteristic(in);
            }
            if (!started) {
                // the frame is dropped; the next one is tried
                synchronized (this) {
                    writing = false;
                }
                // Each pass polls one frame, so this recursion ends once the queue is empty or a
                // write starts.
                writeNext();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write's status is not checked; its completion only releases the GATT
            // for queued frames.
            synchronized (this) {
                writing = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The write's status is not checked: the next frame is sent whether this one succeeded
            // or not.
            synchronized (this) {
                writing = false;
            }
            writeNext();
        }
    }
}
