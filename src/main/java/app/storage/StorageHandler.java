/*
 * Holds the engine's persistent state behind one object that must be opened first. open() binds
 * the SharedPreferences file, opens the SQLite database and loads the stored files into an
 * in-memory list. Simple values go straight through SharedPreferences with apply(). The file list
 * stays in memory and is rewritten whole as one JSON array after each change. LC messages are rows
 * that move through markLcMessagePending, fetchPendingLcMessages and removePendingLcMessages. Any
 * access before open() throws StorageException with INVALID_STORAGE_DATA, and database errors are
 * mapped by failure(). Methods that touch the file list or the LC table are synchronized on this
 * instance.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backend.FileUpdate;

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
 * The engine's persistent state: settings, supported interfaces and the stored files (as the JSON
 * of SdkFile.toJson) in SharedPreferences, the LC message queue in an SQLite table.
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
    private static final String FILES = "files";
    private static final String BLE_CENTRAL = "supported_ble_central";
    private static final String BLE_PERIPHERAL = "supported_ble_peripheral";
    private static final String HCE = "supported_hce";

    private static final String DATABASE = "sdk_storage.db";
    private static final String LC_TABLE = "lc_messages";

    private final Context context;
    private final SdkController controller;
    /**
     * Null until open(); prefs() turns a null here into a StorageException.
     */
    private SharedPreferences prefs;

    /**
     * Cache of the stored files, loaded by readFiles in open() and written back by writeFiles
     * after every change. It should therefore only be changed through storeFile, removeFile or
     * clear.
     */
    private final ArrayList<SdkFile> files = new ArrayList<>();
    /**
     * Null until open() succeeds; db() guards it the same way prefs() guards the preferences.
     */
    private SQLiteDatabase db;

    public StorageHandler(Context context, SdkController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void open() throws StorageException {
        // Without a context nothing can be opened, so this fails before any state is set.
        if (context == null) {
            throw new StorageException(ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "No context for storage"));
        }
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The current SDK version is written on every open, so getSdkVersion reports the version
        // that last opened the storage.
        prefs.edit().putString(SDK_VERSION, controller.getSdkVersion()).apply();
        try {
            // Schema version 1: onCreate runs only when the database file does not exist yet, and
            // onUpgrade is never called while the version stays 1.
            db = new SQLiteOpenHelper(context, DATABASE, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    // Each row keeps the message JSON, its UTF-8 byte size for the upload budget
                    // of markLcMessagePending, and a pending flag that starts at 0.
                    database.execSQL("CREATE TABLE " + LC_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " json TEXT NOT NULL, size INTEGER NOT NULL, pending INTEGER NOT NULL DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        } catch (SQLiteException e) {
            throw failure("Error while opening the LC message store", e);
        }
        // Runs after prefs is set, because readFiles reads through getString. If opening the
        // database fails above, this is skipped and the file list stays empty.
        readFiles();
    }

    private SQLiteDatabase db() throws StorageException {
        if (db == null) {
            throw new StorageException(ErrorFactory.createError(ErrorCode.INVALID_STORAGE_DATA, "Storage not open"));
        }
        return db;
    }

    /**
     * A full disk is DEVICE_STORAGE_FULL, any other database failure INVALID_STORAGE_DATA.
     */
    private static StorageException failure(String message, Exception e) {
        // For example, an insert on a full disk gives DEVICE_STORAGE_FULL, while any other
        // SQLiteException or a JSONException gives INVALID_STORAGE_DATA.
        ErrorCode code = e instanceof SQLiteFullException ? ErrorCode.DEVICE_STORAGE_FULL : ErrorCode.INVALID_STORAGE_DATA;
        return new StorageException(ErrorFactory.createErrorWithCause(code, message, e), e);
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

    /**
     * Maps a stored name back to its constant. A missing key (null) or a name that no constant has
     * gives the fallback instead of an exception.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String name, E fallback) {
        if (name == null) return fallback;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public synchronized void clear() throws StorageException {
        // After every key is wiped, the SDK version is written again so getSdkVersion still
        // answers after a clear. The preferences are cleared before the table, so a failing delete
        // leaves them cleared anyway.
        prefs().edit().clear().putString(SDK_VERSION, controller.getSdkVersion()).apply();
        files.clear();
        try {
            db().delete(LC_TABLE, null, null);
        } catch (SQLiteException e) {
            throw failure("Error while clearing the LC message store", e);
        }
    }

    public boolean hasStoredData() throws StorageException {
        // Only the REGISTERED flag decides; it is false after clear() until storeRegistered(true)
        // is called.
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
        // The resource is looked up relative to this class's package, and try-with-resources
        // closes the stream on every path.
        try (java.io.InputStream in = StorageHandler.class.getResourceAsStream("backend_certificates.pem")) {
            // A missing resource is not an error: the result is then an empty array.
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
            // Loading the AndroidKeyStore is the whole test. If the provider is absent or load
            // throws, the result falls back to SW_PROTECTION.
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
        // A null category stores null, which SharedPreferences treats as removing the key, so
        // getSecurityCategory then returns UNKNOWN.
        putString(SECURITY_CATEGORY, category == null ? null : category.name());
    }

    public void resetSecurityCategory(SecurityCategory category) throws StorageException {
        // Has the same effect as storeSecurityCategory; nothing else is reset.
        storeSecurityCategory(category);
    }

    public void storeMobileAppId(long mobileAppId) throws StorageException {
        prefs().edit().putLong(MOBILE_APP_ID, mobileAppId).apply();
    }

    public long loadMobileAppId() throws StorageException {
        // Returns 0 when no id was stored, which cannot be told apart from a stored 0.
        return prefs().getLong(MOBILE_APP_ID, 0L);
    }

    public void storeDeviceId(String deviceId) throws StorageException {
        putString(DEVICE_ID, deviceId);
    }

    public String getStoredDeviceId() throws StorageException {
        return getString(DEVICE_ID);
    }

    public String readDeviceId() throws StorageException {
        return getStoredDeviceId();
    }

    public void storeName(String name) throws StorageException {
        putString(DEVICE_NAME, name);
    }

    public void storeDeviceName(String name) throws StorageException {
        storeName(name);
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

    public String getOsVersion() throws StorageException {
        return getString(OS_VERSION);
    }

    public void storeOsType(OsType osType) throws StorageException {
        // As with the security category, null removes the key. getOsType then returns null, not an
        // UNKNOWN constant.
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
        // Unlike getOsType, a missing or unknown name gives DeviceProfile.UNKNOWN here.
        return toEnum(DeviceProfile.class, getString(DEVICE_PROFILE), DeviceProfile.UNKNOWN);
    }

    public synchronized void storeSupportedInterfaces(SupportedInterfaces interfaces) throws StorageException {
        if (interfaces == null) {
            // Null removes all three flags together, which makes getSupportedInterfaces fall back
            // to the controller again.
            prefs().edit().remove(BLE_CENTRAL).remove(BLE_PERIPHERAL).remove(HCE).apply();
            return;
        }
        // All three flags are written in one edit, so the presence of BLE_CENTRAL alone tells
        // getSupportedInterfaces that the other two exist as well.
        prefs().edit().putBoolean(BLE_CENTRAL, interfaces.isBleCentralSupported())
                .putBoolean(BLE_PERIPHERAL, interfaces.isBlePeripheralSupported())
                .putBoolean(HCE, interfaces.isHceSupported()).apply();
    }

    /**
     * The stored supported interfaces; before any were stored, the device's own.
     */
    public synchronized SupportedInterfaces getSupportedInterfaces() throws StorageException {
        SharedPreferences p = prefs();
        if (!p.contains(BLE_CENTRAL)) {
            // before registration nothing is stored: the device's own interfaces then
            try {
                return controller.readSupportedInterfaces();
            } catch (app.sdk.DetailedSdkException e) {
                // The controller's error becomes this exception's SdkError, so callers see a
                // single exception type from storage.
                throw new StorageException(e.getError(), e);
            }
        }
        // The false defaults never take effect within this class, because the three keys are only
        // written or removed together.
        return new SupportedInterfaces(p.getBoolean(BLE_CENTRAL, false), p.getBoolean(BLE_PERIPHERAL, false), p.getBoolean(HCE, false));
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

    private void readFiles() throws StorageException {
        // Clearing first makes a repeated open() reload the list rather than append to it.
        files.clear();
        String stored = getString(FILES);
        // No FILES key, as on a fresh install or after clear(), means no files, not an error.
        if (stored == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // Each entry is read through FileUpdate.fromJson and then converted, so the stored
                // form must be one that FileUpdate can parse.
                files.add(FileUpdate.fromJson(array.getJSONObject(i)).toSdkFile());
            }
        } catch (JSONException e) {
            // A corrupt array or entry becomes INVALID_STORAGE_DATA, which makes open() fail.
            throw new StorageException(ErrorFactory.createErrorWithCause(ErrorCode.INVALID_STORAGE_DATA, "Stored files not valid", e), e);
        }
    }

    private void writeFiles() throws StorageException {
        // The whole list is serialized on every change, so the cost grows with the number of
        // stored files.
        JSONArray array = new JSONArray();
        try {
            for (SdkFile file : files) {
                array.put(file.toJson());
            }
        } catch (JSONException e) {
            // A file that cannot be turned into JSON gives FILE_CONVERSION_ERROR, and nothing is
            // written to the preferences.
            throw new StorageException(ErrorFactory.createErrorWithCause(ErrorCode.FILE_CONVERSION_ERROR, "File not storable", e), e);
        }
        putString(FILES, array.toString());
    }

    public synchronized ArrayList loadFiles() throws StorageException {
        // Called only for its check: it throws when the storage is not open.
        prefs();
        // Returns a copy, so callers can sort or change the list without touching the cache.
        return new ArrayList<>(files);
    }

    public synchronized void storeFile(SdkFile file) throws StorageException {
        // Matching uses SdkFile.equals. An equal file is replaced in place and keeps its position;
        // a new file is appended at the end.
        int index = files.indexOf(file);
        if (index >= 0) {
            files.set(index, file);
        } else {
            files.add(file);
        }
        writeFiles();
    }

    public synchronized void removeFile(SdkFile file) throws StorageException {
        // Only the first equal entry is removed. An absent file leaves the list as it was, but the
        // list is still rewritten.
        files.remove(file);
        writeFiles();
    }

    //// LC messages

    public synchronized void storeLcMessage(LcMessage message) throws StorageException {
        String json = message.toJson().toString();
        ContentValues values = new ContentValues();
        values.put("json", json);
        // The size counts UTF-8 bytes, not chars: for example, an é in the JSON counts as 2 bytes.
        values.put("size", json.getBytes(StandardCharsets.UTF_8).length);
        try {
            // pending keeps its default of 0, so a new message waits for the next
            // markLcMessagePending.
            db().insertOrThrow(LC_TABLE, null, values);
        } catch (SQLiteException e) {
            throw failure("Error while storing the LC message", e);
        }
    }

    public synchronized int getLcMessageCounter() throws StorageException {
        try {
            // Counts every row, pending or not, and casts the long count to int.
            return (int) DatabaseUtils.queryNumEntries(db(), LC_TABLE);
        } catch (SQLiteException e) {
            throw failure("Error while counting the LC messages", e);
        }
    }

    /**
     * Marks stored messages pending for upload, oldest first, while their JSON (those already
     * pending included) fits in maxBytes. Returns how many are pending.
     */
    public synchronized int markLcMessagePending(int maxBytes) throws StorageException {
        long used = 0;
        long lastId = -1;
        int count = 0;
        // Rows arrive in id order, which is insertion order under AUTOINCREMENT. There is no
        // filter on pending, so rows that are already pending use up budget too.
        try (Cursor cursor = db().query(LC_TABLE, new String[]{"id", "size"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(1);
                // The scan stops at the first message that does not fit, even when a later,
                // smaller one would. Example: sizes 300, 500 and 400 with maxBytes 1000 take the
                // first two (800 bytes), stop at the third (1200 bytes) and return 2.
                if (used + size > maxBytes) break;
                used += size;
                lastId = cursor.getLong(0);
                count++;
            }
            ContentValues values = new ContentValues();
            values.put("pending", 1);
            // Every row up to the last one that fit is flagged, which is exactly the counted rows.
            // If even the first message is too big, lastId stays -1, no id matches and 0 is
            // returned.
            db().update(LC_TABLE, values, "id <= ?", new String[]{String.valueOf(lastId)});
        } catch (SQLiteException e) {
            throw failure("Error while marking LC messages pending", e);
        }
        return count;
    }

    public synchronized JSONArray fetchPendingLcMessages() throws StorageException {
        JSONArray array = new JSONArray();
        // Only flagged rows are read, in id order, so the array follows the order in which the
        // messages were stored.
        try (Cursor cursor = db().query(LC_TABLE, new String[]{"json"}, "pending = ?", new String[]{"1"}, null, null, "id")) {
            while (cursor.moveToNext()) {
                array.put(new JSONObject(cursor.getString(0)));
            }
        } catch (SQLiteException | JSONException e) {
            // A row whose JSON does not parse is reported as INVALID_STORAGE_DATA, and no partial
            // array is returned.
            throw failure("Error while reading pending LC messages", e);
        }
        return array;
    }

    /**
     * Removes the messages that were pending for upload, which the backend has acknowledged.
     */
    public synchronized int removePendingLcMessages() throws StorageException {
        try {
            // Messages stored after the last markLcMessagePending still have pending 0 and
            // survive. The return value is the number of rows deleted.
            return db().delete(LC_TABLE, "pending = ?", new String[]{"1"});
        } catch (SQLiteException e) {
            throw failure("Error while removing pending LC messages", e);
        }
    }
}
