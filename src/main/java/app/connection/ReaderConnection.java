/*
 * Wraps one ReaderFrame together with the app's connection state for it. It records when the frame
 * arrived and when the state last changed, and maps the state to a display color. Identity is the
 * frame's UUID, so instances built from different frames of the same reader compare equal.
 */
package app.connection;

import android.graphics.Color;

import java.util.UUID;

import sdk.model.ReaderFrame;

/**
 * A reader seen in a frame from the SDK, with the app's connection state for it. Two entries are
 * equal when they stand for the same reader (same UUID).
 */
public class ReaderConnection
{
    public enum ConnectionState {
        Idle,
        Connecting,
        Connected,
        Error
    }

    private final ReaderFrame device;
    /**
     * Fixed at construction, so a newer frame needs a new instance.
     */
    private final long timestamp;
    private ConnectionState state = ConnectionState.Idle;
    /**
     * Equal to timestamp until setState is first called.
     */
    private long stateTime;

    public ReaderConnection(ReaderFrame frame) {
        this.device = frame;
        this.timestamp = System.currentTimeMillis();
        this.stateTime = this.timestamp;
    }

    public ReaderFrame getDevice() {
        return device;
    }

    public UUID getUuid() {
        return device.getUuid();
    }

    public byte[] getPayload() {
        return device.getPayload();
    }

    public int getRssi() {
        return device.getRssi();
    }

    public ReaderFrame.DeviceType getDeviceType() {
        return device.getDeviceType();
    }

    /**
     * Time in ms when the frame was received.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Time in ms of the last state change.
     */
    public long getStateTime() {
        return stateTime;
    }

    public void setState(ConnectionState state) {
        this.state = state;
        // The time is updated even when the state does not change.
        this.stateTime = System.currentTimeMillis();
    }

    public int getStateColor() {
        switch (state) {
            case Connecting:
                return Color.YELLOW;
            case Connected:
                return Color.GREEN;
            case Error:
                return Color.RED;
            default:
                // Idle, the initial state, is drawn transparent.
                return Color.TRANSPARENT;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReaderConnection)) {
            return false;
        }
        UUID uuid = getUuid();
        // Two different instances whose UUID is null are never equal. Entries that are equal can
        // still differ in state and timestamp.
        return uuid != null && uuid.equals(((ReaderConnection) o).getUuid());
    }

    @Override
    public int hashCode() {
        UUID uuid = getUuid();
        // A null UUID hashes to 0, which stays consistent with equals.
        return uuid != null ? uuid.hashCode() : 0;
    }
}
