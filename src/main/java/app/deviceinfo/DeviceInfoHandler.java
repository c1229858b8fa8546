/*
 * Queues device infos and sends them to the backend through the engine one at a time, and builds
 * infos either from the live Build values or from what the engine has stored. The queue and the
 * outstanding send are shared state guarded by the object's lock. For example with A and B queued,
 * sendPending sends A, a second sendPending does nothing, getSentInfos returns A, and the next
 * sendPending sends B.
 */
package app.deviceinfo;

import android.os.Build;

import java.util.ArrayDeque;
import java.util.Deque;

import app.model.OsType;

import app.sdk.DetailedSdkException;
import app.sdk.SdkApi;

import app.types.DeviceInfos;

/**
 * Queue of device infos for the backend. One send is outstanding at a time: getSentInfos hands
 * it back when the backend has answered, and only then is the next one sent.
 */
public class DeviceInfoHandler {

    private final SdkApi engine;
    private final Deque<DeviceInfos> queue = new ArrayDeque<>();
    /**
     * Null whenever no send is outstanding; sendPending waits while this is non-null.
     */
    private DeviceInfos sent = null;

    public DeviceInfoHandler(SdkApi engine) {
        this.engine = engine;
    }

    public synchronized void enqueue(DeviceInfos infos) {
        queue.addLast(infos);
    }

    /**
     * Infos put here go out before anything enqueued earlier.
     */
    public synchronized void requeue(DeviceInfos infos) {
        queue.addFirst(infos);
    }

    /**
     * Returns the infos of the outstanding send, or null, and clears them.
     */
    public synchronized DeviceInfos getSentInfos() {
        DeviceInfos infos = sent;
        sent = null;
        return infos;
    }

    /**
     * Sends the next queued infos unless a send is outstanding. A failed send goes back to the
     * head of the queue.
     */
    public synchronized void sendPending() throws DeviceInfoException {
        if (sent != null || queue.isEmpty()) {
            return;
        }
        // Taken from the head so infos go out in queue order; the engine call runs while the lock
        // is held, so enqueue and the other synchronized methods wait until it returns.
        sent = queue.pollFirst();
        try {
            engine.sendDeviceInfosToBackend(sent);
        } catch (DetailedSdkException e) {
            // Back at the head with sent cleared, so the next sendPending retries the same infos
            // before anything else.
            queue.addFirst(sent);
            sent = null;
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    public synchronized void reset() {
        queue.clear();
        sent = null;
    }

    /**
     * The infos of this device as it is now.
     */
    public DeviceInfos getDeviceInfos() throws DeviceInfoException {
        try {
            DeviceInfos infos = new DeviceInfos();
            infos.setModel(Build.MODEL);
            infos.setManufacturer(Build.MANUFACTURER);
            infos.setOsVersion(Build.VERSION.RELEASE);
            infos.setOsType(OsType.ANDROID);
            // Only these two values come from the engine, so only they can raise a
            // DeviceInfoException here.
            infos.setSupportedInterfaces(engine.readSupportedInterfaces());
            infos.setSecurityCategory(engine.getDeviceSecurityCategory());
            return infos;
        } catch (DetailedSdkException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /**
     * The infos last stored for this device.
     */
    public DeviceInfos getCurrentDeviceInfos() throws DeviceInfoException {
        try {
            // Built from the engine's stored values alone; unlike getDeviceInfos it includes name,
            // profile and push token and leaves out the manufacturer, and the OS version comes
            // from getDeviceInfoValue.
            DeviceInfos infos = new DeviceInfos();
            infos.setName(engine.getDeviceName());
            infos.setModel(engine.getDeviceModel());
            infos.setOsVersion(engine.getDeviceInfoValue());
            infos.setOsType(engine.getOsType());
            infos.setProfile(engine.getDeviceProfile());
            infos.setPushToken(engine.getPushToken());
            infos.setSupportedInterfaces(engine.getSupportedInterfaces());
            infos.setSecurityCategory(engine.getSecurityCategory());
            return infos;
        } catch (DetailedSdkException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }
}
