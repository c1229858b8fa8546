package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;
import app.model.LcMessage;
import app.model.OsType;
import app.model.SdkFile;

import app.sdk.ErrorCode;
import app.sdk.ErrorFactory;
import app.sdk.SdkController;

/**
 * The engine's persistent settings in SharedPreferences. Files, supported interfaces and the LC
 * message queue are held in memory.
 */
public class StorageHandler {

    private static final String PREFS = "sdk_storage";
    private static final String REGISTERED = "registered";
    private static final String MOBILE_APP_ID = "mobile_app_id";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_MODEL = "device_model";
    private static final String MANUFACTURER = "manufacturer";
    private static final String OS_VERSION = "os_version";
    private static final String OS_TYPE = "os_type";
    private static final String PUSH_TOKEN = "push_token";
    private static final String DEVICE_PROFILE = "device_profile";
    private static final String SECURITY_CATEGORY = "security_category";
    private static final String LC_COUNTER = "lc_counter";
    private static final String SDK_VERSION = "sdk_version";

    private final Context context;
    private final SdkController controller;
    private SharedPreferences prefs;

    private final ArrayList<SdkFile> files = new ArrayList<>();
    private SupportedInterfaces supportedInterfaces = null;

    private static final class StoredMessage {
        final LcMessage message;
        boolean pending = false;

        StoredMessage(LcMessage message) {
            this.message = message;
        }
    }

    private final List<StoredMessage> lcMessages = new ArrayList<>();

    public StorageHandler(Context context, SdkController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void open() throws StorageException {
        if (context == null) {
            throw new StorageException(ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "No context for storage"));
        }
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(SDK_VERSION, controller.getSdkVersion()).apply();
    }

    private SharedPreferences prefs() throws StorageException {
        if (prefs == null) {
            throw new StorageException(ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Storage not open"));
        }
        return prefs;
    }

    private void putString(String key, String value) throws StorageException {
        prefs().edit().putString(key, value).apply();
    }

    private String getString(String key) throws StorageException {
        return prefs().getString(key, null);
    }

    private static <E extends Enum<E>> E toEnum(Class<E> type, String name, E fallback) {
        if (name == null) return fallback;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public synchronized void clear() throws StorageException {
        prefs().edit().clear().putString(SDK_VERSION, controller.getSdkVersion()).apply();
        files.clear();
        supportedInterfaces = null;
        lcMessages.clear();
    }

    public boolean hasStoredData() throws StorageException {
        return prefs().getBoolean(REGISTERED, false);
    }

    public void storeRegistered(boolean registered) throws StorageException {
        prefs().edit().putBoolean(REGISTERED, registered).apply();
    }

    /**
     * The backend certificates the connection is pinned to, from the resource
     * backend_certificates.pem next to this class; without it the platform's trust store decides.
     */
    public Certificate[] getCertificates() throws StorageException {
        try (java.io.InputStream in = StorageHandler.class.getResourceAsStream("backend_certificates.pem")) {
            if (in == null) return new Certificate[0];
            return java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.createErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Invalid backend certificates", e), e);
        }
    }

    /**
     * Keys kept in the Android key store are protected by the OS; without it only software
     * protection remains.
     */
    public SecurityCategory detectSecurityCategory() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return SecurityCategory.OS_PROTECTION;
        } catch (Exception e) {
            return SecurityCategory.SW_PROTECTION;
        }
    }

    public SecurityCategory getSecurityCategory() throws StorageException {
        return toEnum(SecurityCategory.class, getString(SECURITY_CATEGORY), SecurityCategory.UNKNOWN);
    }

    public void storeSecurityCategory(SecurityCategory category) throws StorageException {
        putString(SECURITY_CATEGORY, category == null ? null : category.name());
    }

    public void resetSecurityCategory(SecurityCategory category) throws StorageException {
        storeSecurityCategory(category);
    }

    public void storeMobileAppId(long mobileAppId) throws StorageException {
        prefs().edit().putLong(MOBILE_APP_ID, mobileAppId).apply();
    }

    public long loadMobileAppId() throws StorageException {
        return prefs().getLong(MOBILE_APP_ID, 0L);
    }

    public void storeDeviceId(String deviceId) throws StorageException {
        putString(DEVICE_ID, deviceId);
    }

    public String getStoredDeviceId() throws StorageException {
        return getString(DEVICE_ID);
    }

    public String readDeviceId() throws StorageException {
        return getString(DEVICE_ID);
    }

    public void storeName(String name) throws StorageException {
        putString(DEVICE_NAME, name);
    }

    public void storeDeviceName(String name) throws StorageException {
        putString(DEVICE_NAME, name);
    }

    public String getDeviceName() throws StorageException {
        return getString(DEVICE_NAME);
    }

    public void storeDeviceModel(String model) throws StorageException {
        putString(DEVICE_MODEL, model);
    }

    public String getDeviceModel() throws StorageException {
        return getString(DEVICE_MODEL);
    }

    public void storeManufacturer(String manufacturer) throws StorageException {
        putString(MANUFACTURER, manufacturer);
    }

    public void storeOsVersion(String osVersion) throws StorageException {
        putString(OS_VERSION, osVersion);
    }

    /**
     * The stored OS version.
     */
    public String getDeviceInfoValue() throws StorageException {
        return getString(OS_VERSION);
    }

    public void storeOsType(OsType osType) throws StorageException {
        putString(OS_TYPE, osType == null ? null : osType.name());
    }

    public OsType getOsType() throws StorageException {
        return toEnum(OsType.class, getString(OS_TYPE), null);
    }

    public void storePushToken(String pushToken) throws StorageException {
        putString(PUSH_TOKEN, pushToken);
    }

    public String getPushToken() throws StorageException {
        return getString(PUSH_TOKEN);
    }

    public void storeDeviceProfile(DeviceProfile profile) throws StorageException {
        putString(DEVICE_PROFILE, profile == null ? null : profile.name());
    }

    public DeviceProfile getDeviceProfile() throws StorageException {
        return toEnum(DeviceProfile.class, getString(DEVICE_PROFILE), DeviceProfile.UNKNOWN);
    }

    public synchronized void storeSupportedInterfaces(SupportedInterfaces interfaces) throws StorageException {
        prefs();
        supportedInterfaces = interfaces;
    }

    public synchronized SupportedInterfaces getSupportedInterfaces() throws StorageException {
        prefs();
        return supportedInterfaces;
    }

    public String getSdkVersion() throws StorageException {
        return getString(SDK_VERSION);
    }

    public void storeLcCounter(long count) throws StorageException {
        prefs().edit().putLong(LC_COUNTER, count).apply();
    }

    public long loadLcCounter() throws StorageException {
        return prefs().getLong(LC_COUNTER, 0L);
    }

    //// files

    public synchronized ArrayList loadFiles() throws StorageException {
        prefs();
        return new ArrayList<>(files);
    }

    public synchronized void storeFile(SdkFile file) throws StorageException {
        prefs();
        files.remove(file);
        files.add(file);
    }

    public synchronized void removeFile(SdkFile file) throws StorageException {
        prefs();
        files.remove(file);
    }

    //// LC messages

    public synchronized void storeLcMessage(LcMessage message) throws StorageException {
        prefs();
        lcMessages.add(new StoredMessage(message));
    }

    public synchronized int getLcMessageCounter() throws StorageException {
        prefs();
        return lcMessages.size();
    }

    /**
     * Marks stored messages pending for upload, oldest first, while their JSON fits in maxBytes.
     * Returns how many are pending.
     */
    public synchronized int markLcMessagePending(int maxBytes) throws StorageException {
        int used = 0;
        int count = 0;
        try {
            for (StoredMessage stored : lcMessages) {
                int size = stored.message.toJson().toString().getBytes("UTF-8").length;
                if (used + size > maxBytes) break;
                used += size;
                stored.pending = true;
                count++;
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new StorageException(ErrorFactory.createErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Invalid LC message", e), e);
        }
        return count;
    }

    public synchronized JSONArray fetchPendingLcMessages() throws StorageException {
        JSONArray array = new JSONArray();
        for (StoredMessage stored : lcMessages) {
            if (stored.pending) array.put(stored.message.toJson());
        }
        return array;
    }

    /**
     * Removes the messages that were pending for upload, which the backend has acknowledged.
     */
    public synchronized int removePendingLcMessages() throws StorageException {
        int removed = 0;
        for (Iterator<StoredMessage> it = lcMessages.iterator(); it.hasNext(); ) {
            if (it.next().pending) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }
}
