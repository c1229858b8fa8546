/*
 * Declares the operations the app uses against the SDK: setup and device registration, interface
 * activation, file lookup and state changes, message sending, LC message and counter storage, and
 * listener registration. The same interface holds commands issued by the app and notify and on
 * entry points that report results and events to registered listeners. Many query and command
 * methods declare DetailedSdkException. Every notify and on method returns void and declares no
 * checked exception, so failures there cannot reach the caller as a checked exception.
 */
package app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.core.FileName;
import app.core.ReaderInfo;
import app.core.SdkError;
import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import org.json.JSONArray;

import app.model.DeviceProfile;
import app.model.FileDefinition;
import app.model.FileEvent;
import app.model.FileInterface;
import app.model.FileState;
import app.model.LcMessage;
import app.model.LcMessageType;
import app.model.OsType;
import app.model.SdkFile;

import app.types.DeviceInfos;
import app.types.FileMode;
import app.types.InterfaceId;
import app.types.InterfaceMode;
import app.types.InterfaceStatus;
import app.types.MessageCallback;

import app.backend.FileUpdate;
import app.backend.RegistrationCallback;

import sdk.listeners.ConnectListener;
import sdk.listeners.EventInfo;
import sdk.listeners.FileListener;
import sdk.listeners.ListenerInfo;
import sdk.listeners.ScanListener;

public interface SdkApi {
	/**
	 * Takes the same parameters as sendMessage but declares no checked exception; sendMessageRaw
	 * also drops the callback.
	 */
	void dispatchMessage(byte[] bytes, MessageCallback messageCallback, InterfaceId interfaceId);

	/**
	 * The password goes as raw bytes addressed to a single interface.
	 */
	void sendPassword(byte[] bytes, InterfaceId interfaceId) throws DetailedSdkException;

	/**
	 * Declares no exception, unlike initialize, so callers need no try block around it.
	 */
	boolean isInitialized();

	/**
	 * Raw ArrayList, so the element type is not fixed by the signature and callers cast. The same
	 * holds for the List returned by getFiles, getFilesByState, fetchMigrationInfo and
	 * getFilesFromStore.
	 */
	ArrayList loadFiles() throws DetailedSdkException;

	/**
	 * Tells the file listeners the outcome, success included, of an add-file request;
	 * notifyRemoveFileResult does the same for a remove-file request.
	 */
	void notifyAddFileResult(SdkError error);

	boolean isInterfaceEnabled(InterfaceId interfaceId) throws DetailedSdkException;

	void addEventInfoListener(EventInfo eventInfo);

	/**
	 * onFileEvent carries a file id and a size, onFileUpdate carries a size and a total count, and
	 * onFileEventBackend carries the count but no FileEvent.
	 */
	void onFileEvent(FileEvent event, SdkFile file, InterfaceId  interfaceId, long fileId, long size);

	/**
	 * acquireLock and clearPendingLcMessages both declare DetailedSdkException; setContext, which
	 * takes the Context, does not.
	 */
	void acquireLock() throws DetailedSdkException;

	/**
	 * getCurrentDeviceInfos returns the same type, and both declare DetailedSdkException.
	 */
	DeviceInfos getDeviceInfos() throws DetailedSdkException;

	OsType getOsType() throws DetailedSdkException;

	void onFileEventBackend(SdkFile file, InterfaceId interfaceId, long size, long totalCount);

	/**
	 * getFilesByState narrows the result by FileState, and getFilesFromStore has the same return
	 * type; all three declare DetailedSdkException.
	 */
	List getFiles() throws DetailedSdkException;

	void updateDevice(String name, DeviceProfile deviceProfile) throws DetailedSdkException;

	void activateInterface(InterfaceId interfaceId) throws DetailedSdkException;

	/**
	 * This method and activateInterfaceOnPlugin return a boolean result. notifyCardFound and
	 * notifyCardRemoved return nothing and declare no exception.
	 */
	boolean deactivateInterfaceOnPlugin(long mobileAppId, InterfaceMode interfaceMode, InterfaceId interfaceId) throws DetailedSdkException;

	/**
	 * Stores bytes tagged with a message type and a file interface; storeReaderLcMessage takes an
	 * InterfaceId in place of the type, and storeLcMessageRecord takes a ready LcMessage.
	 */
	void storeLcMessage(byte[] bytes, LcMessageType lcMessageType, FileInterface fileInterface) throws DetailedSdkException;

	String getDeviceName() throws DetailedSdkException;

	/**
	 * Takes the app id, the credentials and the base URL in one call.
	 */
	void initialize(long mobileAppId, String userName, String secret, String baseUrl) throws DetailedSdkException;

	/**
	 * readSupportedInterfaces returns the same SupportedInterfaces type.
	 */
	SupportedInterfaces getSupportedInterfaces() throws DetailedSdkException;

	void onFileUpdate(FileEvent event, SdkFile file, InterfaceId interfaceId, long size, long totalCount);

	void activateFile(SdkFile file) throws DetailedSdkException;

	/**
	 * Returns an int, where clearPendingLcMessages returns nothing.
	 */
	int removePendingLcMessages() throws DetailedSdkException;

	/**
	 * Paired with removeListenerInfo; addFileListener and removeFileListener form the other add
	 * and remove pair.
	 */
	void addListenerInfo(ListenerInfo listenerInfo);

	void deactivateInterface(InterfaceId interfaceId) throws DetailedSdkException;

	void setContext(Context context);

	void notifyDisconnected(UUID uuid, InterfaceId interfaceId);

	void notifyConnected(UUID uuid, long timestamp, int rssi, InterfaceId interfaceId);

	String getDeviceId();

	/**
	 * Read side of setDefaultMode for the same file and FileMode.
	 */
	boolean isFileDefaultMode(SdkFile file, FileMode fileMode) throws DetailedSdkException;

	void setFileState(SdkFile file) throws DetailedSdkException;

	String getDeviceModel() throws DetailedSdkException;

	void onUnregisterResult(SdkError error);

	/**
	 * The only registration step that takes a RegistrationCallback. confirmRegistration,
	 * cancelRegistration and setPendingRegistration return void and declare no exception, while
	 * finishRegistration declares DetailedSdkException.
	 */
	void startRegistration(String deviceName, String pushToken, DeviceProfile deviceProfile, RegistrationCallback callback);

	void removeListenerInfo(ListenerInfo listenerInfo);

	void storeLcMessageRecord(LcMessage message) throws DetailedSdkException;

	/**
	 * The pending LC messages as JSON, drained through the message buffer.
	 */
	JSONArray fetchPendingLcMessages() throws DetailedSdkException;

	void storeFile(SdkFile file) throws DetailedSdkException;

	void updateInterfaceStatus(InterfaceId interfaceId, InterfaceStatus status);

	void clearPendingLcMessages() throws DetailedSdkException;

	void notifyConnectError(SdkError error, UUID uuid, InterfaceId interfaceId);

	String getPendingToken() throws DetailedSdkException;

	DeviceInfos getCurrentDeviceInfos() throws DetailedSdkException;

	void addFileListener(FileListener fileListener);

	void removeFile(SdkFile file) throws DetailedSdkException;

	/**
	 * Counterpart of acquireLock. It declares no checked exception, so it can be called from a
	 * finally block without a nested try.
	 */
	void releaseLock();

	List getFilesByState(FileState fileState) throws DetailedSdkException;

	void notifyFileChanged(SdkFile file);

	void notifyKeyModeChanged(MessageCallback messageCallback, InterfaceId interfaceId);

	void storeReaderLcMessage(byte[] bytes, InterfaceId interfaceId, FileInterface fileInterface) throws DetailedSdkException;

	/**
	 * downloadCount and timeStamp are both long; notifyFileIdTime instead names the source by
	 * UUID, with a timestamp and an rssi.
	 */
	void notifyFileEvent(SdkFile file, InterfaceId interfaceId, long downloadCount, long timeStamp);

	/**
	 * One of three lookups by different keys: FileInterface here, FileName in getFileByName and
	 * FileDefinition in getFileByDefinition, each returning a single SdkFile.
	 */
	SdkFile getFileByInterface(FileInterface fileInterface) throws DetailedSdkException;

	void stopPlugin();

	void notifyFileIdTime(UUID uuid, long timestamp, int rssi, InterfaceId interfaceId);

	void notifyConfirmationResult(SdkError error);

	List fetchMigrationInfo() throws DetailedSdkException;

	void sendMessageRaw(byte[] bytes, InterfaceId interfaceId);

	boolean hasActiveInterface();

	void unregister();

	boolean activateInterfaceOnPlugin(long mobileAppId, InterfaceMode interfaceMode, InterfaceId interfaceId) throws DetailedSdkException;

	SecurityCategory getSecurityCategory() throws DetailedSdkException;

	/**
	 * Takes a tan string and returns a string result.
	 */
	String communicatePlugin(String tan) throws DetailedSdkException;

	/**
	 * getLcCounter returns an int and declares DetailedSdkException; getLcCounterValue returns a
	 * long without one, matching the long that storeLcCounter takes.
	 */
	int getLcCounter() throws DetailedSdkException;

	SupportedInterfaces readSupportedInterfaces() throws DetailedSdkException;

	void onFileSyncResult(SdkError sdkError);

	/**
	 * keepDefault leaves the file's default modes in place. activateFile and deactivateFile
	 * declare the same exception.
	 */
	void deactivateFile(SdkFile file, boolean keepDefault) throws DetailedSdkException;

	void updateFileMode(SdkFile file);

	void markAllLcMessagesPending() throws DetailedSdkException;

	void removeFileListener(FileListener fileListener);

	void handleError(SdkError sdkError);

	void setProjectAddressing(boolean projectAddressing);

	void resetFileStates(SdkFile sdkFile) throws DetailedSdkException;

	DeviceProfile getDeviceProfile() throws DetailedSdkException;

	void notifyRemoveFileResult(SdkError error);

	SdkFile getFileByName(FileName fileName) throws DetailedSdkException;

	void addConnectListener(ConnectListener connectListener);

	void confirmRegistration(String confirmationCode);

	void addScanListener(ScanListener scanListener);

	void cancelRegistration(SdkError error);

	SecurityCategory getDeviceSecurityCategory();

	void connectReader(ReaderInfo readerInfo, int timeout) throws DetailedSdkException;

	/**
	 * Declares no exception, like hasActiveInterface, so both can be used as plain guards.
	 */
	boolean isRegistered();

	void finishRegistration(SdkError error, String deviceName) throws DetailedSdkException;

	String getPushToken() throws DetailedSdkException;

	void startSync();

	void requestRemoveFile(SdkFile file);

	void notifyCardFound(long cardId, InterfaceMode interfaceMode, InterfaceId interfaceId);

	SdkFile getFileByDefinition(FileDefinition definition) throws DetailedSdkException;

	void requestAddFile(SdkFile file);

	void clearErrorHandler(SdkError error);

	void sendMessage(byte[] bytes, MessageCallback messageCallback, InterfaceId interfaceId) throws DetailedSdkException;

	void notifyReaderInfo(InterfaceId interfaceId, ReaderInfo readerInfo);

	void setPendingRegistration(SdkError error, String pendingToken);

	String getSdkVersionFromStorage() throws DetailedSdkException;

	/**
	 * Takes a byte limit and returns an int; markAllLcMessagesPending takes no limit and returns
	 * nothing.
	 */
	int markLcMessagePending(int maxBytes) throws DetailedSdkException;

	long getLcCounterValue();

	void storeLcCounter(long count) throws DetailedSdkException;

	boolean isInterfaceActivated(InterfaceId interfaceId) throws DetailedSdkException;

	void sendDeviceInfosToBackend(DeviceInfos deviceInfos) throws DetailedSdkException;

	/**
	 * Same JSONArray return type and exception as fetchPendingLcMessages.
	 */
	JSONArray fetchPendingLcMessagesJson() throws DetailedSdkException;

	void handleFileUpdate(FileUpdate fileUpdate) throws DetailedSdkException;

	void syncDeviceInfo(SdkError error);

	void notifyCardRemoved(long cardId, InterfaceMode interfaceMode, InterfaceId interfaceId);

	void initializeBackends() throws DetailedSdkException;

	String getDeviceInfoValue() throws DetailedSdkException;

	/**
	 * Declares no exception, while getSdkVersionFromStorage declares DetailedSdkException.
	 */
	String getSdkVersion();

	/**
	 * isDefault chooses whether the given FileMode is set or cleared as default for the file;
	 * isFileDefaultMode reads it back.
	 */
	void setDefaultMode(SdkFile file, FileMode fileMode, boolean isDefault) throws DetailedSdkException;

	void finishSync(SdkError error);

	void notifyCount(InterfaceId interfaceId);

	List getFilesFromStore() throws DetailedSdkException;
}
