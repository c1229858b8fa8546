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

import app.files.DeviceProfile;
import app.files.FileDefinition;
import app.files.FileEvent;
import app.files.FileInterface;
import app.files.FileState;
import app.files.LcMessage;
import app.files.LcMessageType;
import app.files.OsType;
import app.files.SdkFile;

import app.device.DeviceInfos;
import app.device.FileMode;
import app.device.InterfaceId;
import app.device.InterfaceMode;
import app.device.InterfaceStatus;
import app.device.MessageCallback;

import app.backend.FileUpdate;
import app.backend.RegistrationCallback;

import app.listener.ConnectListener;
import app.listener.EventInfo;
import app.listener.FileListener;
import app.listener.ListenerInfo;
import app.listener.ScanListener;

/**
 * SDK operations used by the app. Methods that declare DetailedSdkException report failure through
 * it with an SdkError. The others report no failure to the caller through their signature.
 */
public interface SdkApi {
	/**
	 * The reply goes to messageCallback. Unlike sendMessage, this method declares no exception.
	 */
	void sendRawMessage(byte[] bytes, MessageCallback messageCallback, InterfaceId interfaceId);

	void sendBytes(byte[] bytes, InterfaceId interfaceId) throws DetailedSdkException;

	boolean isReady();

	/**
	 * Raw ArrayList, so the element type is not fixed by the signature and callers cast. The same
	 * holds for the List returned by getRegisteredDevices, getFilesByState, getDevices and
	 * getPendingMessages.
	 */
	ArrayList getFiles() throws DetailedSdkException;

	/**
	 * Error listeners can be attached through several methods. Detach each one with the
	 * counterpart of the method that attached it: remove, unsubscribe or clear.
	 */
	void addErrorListener(SdkError listener);

	boolean isInterfaceEnabled(InterfaceId interfaceId) throws DetailedSdkException;

	void addEventListener(EventInfo event);

	void sendFileEvent(FileEvent event, SdkFile file, InterfaceId  interfaceId, long fileId, long size);

	/**
	 * start and stop both declare DetailedSdkException; initialize, which takes the Context, does
	 * not.
	 */
	void start() throws DetailedSdkException;

	/**
	 * getDeviceInfos returns the same type, and both declare DetailedSdkException.
	 */
	DeviceInfos getDeviceInfo() throws DetailedSdkException;

	OsType getOsType() throws DetailedSdkException;

	void notifyFileUpdate(SdkFile file, InterfaceId interfaceId, long size, long totalCount);

	List getRegisteredDevices() throws DetailedSdkException;

	void setDeviceProfile(String backend, DeviceProfile deviceProfile) throws DetailedSdkException;

	void activate(InterfaceId interfaceId) throws DetailedSdkException;

	/**
	 * This method and setMode return a boolean result. updateInterfaceMode and setModeWithTimeout
	 * return nothing and declare no exception.
	 */
	boolean setInterfaceMode(long timeout, InterfaceMode interfaceMode, InterfaceId interfaceId) throws DetailedSdkException;

	void sendLcMessageBytes(byte[] bytes, LcMessageType lcMessageType, FileInterface fileInterface) throws DetailedSdkException;

	String getDeviceName() throws DetailedSdkException;

	void setProjectInfo(long projectId, String projectKey, String organizationName, String organizationKey) throws DetailedSdkException;

	/**
	 * getInterfaces returns the same SupportedInterfaces type.
	 */
	SupportedInterfaces getSupportedInterfaces() throws DetailedSdkException;

	void notifyFileEvent(FileEvent event, SdkFile file, InterfaceId interfaceId, long size, long totalCount);

	void removeFile(SdkFile file) throws DetailedSdkException;

	int getFileCount() throws DetailedSdkException;

	void addListenerInfo(ListenerInfo listenerInfo);

	void deactivate(InterfaceId interfaceId) throws DetailedSdkException;

	void initialize(Context context);

	void registerDevice(UUID token, InterfaceId interfaceId);

	void registerDeviceWithId(UUID token, long deviceId, int colorCode, InterfaceId interfaceId);

	String getVersion();

	boolean checkFileMode(SdkFile file, FileMode fileMode) throws DetailedSdkException;

	void activateFile(SdkFile file) throws DetailedSdkException;

	String getSerialNumber() throws DetailedSdkException;

	void removeErrorListener(SdkError listener);

	/**
	 * The outcome arrives on callback; nothing is declared as thrown from this call.
	 */
	void register(String backend, String token, DeviceProfile deviceProfile, RegistrationCallback callback);

	void removeListener(ListenerInfo listenerInfo);

	void sendLcMessage(LcMessage message) throws DetailedSdkException;

	/**
	 * JSON form of the file list; getInterfacesJson does the same for interfaces.
	 */
	JSONArray getFilesJson() throws DetailedSdkException;

	void deactivateFile(SdkFile file) throws DetailedSdkException;

	void setInterfaceStatus(InterfaceId interfaceId, InterfaceStatus status);

	void stop() throws DetailedSdkException;

	void notifyDeviceError(SdkError error, UUID activeId, InterfaceId interfaceId);

	String getFirmwareVersion() throws DetailedSdkException;

	DeviceInfos getDeviceInfos() throws DetailedSdkException;

	/**
	 * Pair with removeFileListener, using the same instance.
	 */
	void addFileListener(FileListener fileListener);

	void updateFile(SdkFile file) throws DetailedSdkException;

	void clearCache();

	List getFilesByState(FileState fileState) throws DetailedSdkException;

	void deleteFile(SdkFile file);

	void setMessageCallback(MessageCallback messageCallback, InterfaceId interfaceId);

	void sendFileBytes(byte[] bytes, InterfaceId interfaceId, FileInterface fileInterface) throws DetailedSdkException;

	void notifyFileChanged(SdkFile file, InterfaceId interfaceId, long size, long totalCount);

	SdkFile getFileForInterface(FileInterface fileInterface) throws DetailedSdkException;

	void clear();

	void updateDevice(UUID activeId, long deviceId, int colorCode, InterfaceId interfaceId);

	void clearSdkErrorListener(SdkError listener);

	List getDevices() throws DetailedSdkException;

	void sendRaw(byte[] bytes, InterfaceId interfaceId);

	boolean isConnected();

	void close();

	boolean setMode(long timeout, InterfaceMode interfaceMode, InterfaceId interfaceId) throws DetailedSdkException;

	SecurityCategory getSecurityCategory() throws DetailedSdkException;

	String getProperty(String key) throws DetailedSdkException;

	int getDeviceCount() throws DetailedSdkException;

	SupportedInterfaces getInterfaces() throws DetailedSdkException;

	void addSdkError(SdkError sdkError);

	/**
	 * Takes the state as a flag. activateFile and deactivateFile declare the same exception;
	 * setFileInactive does not.
	 */
	void setFileActive(SdkFile file, boolean active) throws DetailedSdkException;

	void cancelFile(SdkFile file);

	void reset() throws DetailedSdkException;

	void removeFileListener(FileListener fileListener);

	void removeSdkError(SdkError sdkError);

	void setDebug(boolean debug);

	void syncFile(SdkFile sdkFile) throws DetailedSdkException;

	DeviceProfile getDeviceProfile() throws DetailedSdkException;

	void setSdkErrorListener(SdkError listener);

	SdkFile getFile(FileName fileName) throws DetailedSdkException;

	void addConnectListener(ConnectListener connectListener);

	void setDeviceName(String deviceName);

	void addScanListener(ScanListener scanListener);

	void addSdkErrorListener(SdkError listener);

	SecurityCategory getSecurityInfo();

	void setReaderInfo(ReaderInfo readerInfo, int flags) throws DetailedSdkException;

	boolean isRunning();

	void setErrorMessage(SdkError error, String message) throws DetailedSdkException;

	String getCurrentProject() throws DetailedSdkException;

	void disconnect();

	void setFileInactive(SdkFile file);

	void updateInterfaceMode(long timeout, InterfaceMode interfaceMode, InterfaceId interfaceId);

	SdkFile getFileByDefinition(FileDefinition definition) throws DetailedSdkException;

	void selectFile(SdkFile file);

	void removeSdkErrorListener(SdkError listener);

	void sendMessage(byte[] bytes, MessageCallback messageCallback, InterfaceId interfaceId) throws DetailedSdkException;

	void setReaderForInterface(InterfaceId interfaceId, ReaderInfo readerInfo);

	void notifyError(SdkError error, String message);

	String getPushToken() throws DetailedSdkException;

	int convertCode(int code) throws DetailedSdkException;

	long getCurrentTime();

	void setTimeout(long timeout) throws DetailedSdkException;

	boolean isInterfaceActivated(InterfaceId interfaceId) throws DetailedSdkException;

	void setDeviceInfos(DeviceInfos deviceInfos) throws DetailedSdkException;

	JSONArray getInterfacesJson() throws DetailedSdkException;

	void sendFileUpdate(FileUpdate fileUpdate) throws DetailedSdkException;

	void subscribeSdkErrors(SdkError listener);

	void setModeWithTimeout(long timeout, InterfaceMode interfaceMode, InterfaceId interfaceId);

	void reconnect() throws DetailedSdkException;

	String getAppId() throws DetailedSdkException;

	String getDeviceId();

	void setFileMode(SdkFile file, FileMode fileMode, boolean force) throws DetailedSdkException;

	void unsubscribeSdkErrors(SdkError listener);

	void resetInterface(InterfaceId interfaceId);

	List getPendingMessages() throws DetailedSdkException;
}
