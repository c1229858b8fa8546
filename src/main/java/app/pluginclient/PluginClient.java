package app.pluginclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.ErrorDetail;
import app.core.FileName;
import app.core.ReaderInfo;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.SdkFile;

import app.plugin.ErrorCode;
import app.plugin.PluginException;
import app.plugin.PluginHandler;

import app.sdk.SdkApi;

import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;
import app.types.MessageCallback;

/**
 * The RF side: which interfaces the device supports and has enabled (BluetoothAdapter and
 * PackageManager), which are active, and which files are deployed to them. Status changes are
 * reported to the engine.
 */
public class PluginClient implements PluginHandler {

    private final Context context;
    private SdkApi listener;
    private BluetoothAdapter adapter;
    private final Set<InterfaceId> active = EnumSet.noneOf(InterfaceId.class);
    private final Map<FileName, SdkFile> deployed = new LinkedHashMap<>();
    private byte[] sdkVersion;
    private byte[] deviceId;
    private SecurityCategory securityCategory;

    private static final FileInfo VALID = () -> true;

    public PluginClient(Context context) {
        this.context = context;
    }

    private static PluginException error(ErrorCode code, String message) {
        return new PluginException(new SdkError(SdkError.SdkStatusCode.PLUGIN_ERROR, new ErrorDetail(code.getCode(), message)));
    }

    @Override
    public void setListener(SdkApi listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void bind() throws PluginException {
        if (context == null) {
            throw error(ErrorCode.GENERAL_ERROR, "No context for the plugin");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Reports the current hardware state of every supported interface.
     */
    @Override
    public void connect() throws PluginException {
        SupportedInterfaces supported = getSupportedInterfaces();
        report(InterfaceId.BLE_CENTRAL, supported.isBleCentralSupported() && isBluetoothOn());
        report(InterfaceId.BLE_PERIPHERAL, supported.isBlePeripheralSupported() && isBluetoothOn());
        report(InterfaceId.HCE, supported.isHceSupported());
    }

    private void report(InterfaceId interfaceId, boolean enabled) {
        InterfaceStatus status;
        synchronized (this) {
            status = !enabled ? InterfaceStatus.HARDWARE_DISABLED
                    : active.contains(interfaceId) ? InterfaceStatus.ACTIVATED : InterfaceStatus.HARDWARE_ENABLED;
        }
        if (listener != null) {
            listener.updateInterfaceStatus(interfaceId, status);
        }
    }

    private boolean isBluetoothOn() {
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public synchronized void stop() {
        active.clear();
    }

    @Override
    public synchronized void cleanUp() {
        active.clear();
        deployed.clear();
        deviceId = null;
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
        boolean ble = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        boolean advertise = ble && adapter != null && adapter.isMultipleAdvertisementSupported();
        boolean hce = pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        return new SupportedInterfaces(ble, advertise, hce);
    }

    @Override
    public boolean activateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) {
        synchronized (this) {
            active.add(interfaceId);
        }
        if (listener != null) {
            listener.updateInterfaceStatus(interfaceId, InterfaceStatus.ACTIVATED);
        }
        return true;
    }

    @Override
    public boolean deactivateInterface(long mobileAppId, InterfaceMode mode, InterfaceId interfaceId) {
        synchronized (this) {
            active.remove(interfaceId);
        }
        if (listener != null) {
            listener.updateInterfaceStatus(interfaceId, InterfaceStatus.HARDWARE_ENABLED);
        }
        return true;
    }

    @Override
    public synchronized void setFileState(SdkFile file) throws PluginException {
        try {
            deployed.put(new FileName(file.getMetaData().getName(), file.getMetaData().getVersion()), file);
        } catch (Exception e) {
            throw error(ErrorCode.GENERAL_ERROR, "File not valid");
        }
    }

    @Override
    public synchronized List<FileName> getMetaData() {
        return new ArrayList<>(deployed.keySet());
    }

    @Override
    public synchronized FileInfo getFileInfo(FileName fileName) throws PluginException {
        if (!deployed.containsKey(fileName)) {
            throw error(ErrorCode.FILE_NOT_FOUND, "File not found " + fileName);
        }
        return VALID;
    }

    @Override
    public void sendPassword(byte[] password, InterfaceId interfaceId, long timeout) throws PluginException {
        throw error(ErrorCode.GENERAL_ERROR, "No reader connected on " + interfaceId);
    }

    @Override
    public void sendMessage(byte[] message, MessageCallback callback, InterfaceId interfaceId) throws PluginException {
        throw error(ErrorCode.GENERAL_ERROR, "No reader connected on " + interfaceId);
    }

    @Override
    public void connectReader(ReaderInfo readerInfo, int library) throws PluginException {
        throw error(ErrorCode.GENERAL_ERROR, "Reader connection not available");
    }

    @Override
    public String communicate(String tan) throws PluginException {
        throw error(ErrorCode.GENERAL_ERROR, "Plugin communication not available");
    }
}
