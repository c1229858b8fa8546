/*
 * Static, stateless translation between the SDK's ReaderFrame and the engine's ReaderInfo in both
 * directions. It carries uuid, address, payload, rssi, tx power and timestamp across unchanged and
 * turns the frame's device type into a primary flag and back.
 */
package app.model;

import app.core.ReaderInfo;

import sdk.model.ReaderFrame;

/**
 * Converts between the public ReaderFrame and the engine's ReaderInfo.
 */
public final class ReaderMapper {

    private ReaderMapper() {
    }

    /**
     * A frame without uuid or address names no reader and gives null.
     */
    public static ReaderInfo toReaderInfo(ReaderFrame frame) {
        if (frame == null || frame.getUuid() == null || frame.getAddress() == null) {
            return null;
        }
        // Every type other than SECONDARY, including a null device type, counts as primary.
        boolean primary = frame.getDeviceType() != ReaderFrame.DeviceType.SECONDARY;
        return new ReaderInfo(frame.getUuid(), frame.getAddress(), primary, frame.getPayload(), frame.getRssi(),
                frame.getTxPower(), frame.getTimestamp());
    }

    public static ReaderFrame toReaderFrame(ReaderInfo info) {
        if (info == null) {
            return null;
        }
        // Round trip: a PRIMARY frame becomes primary true and comes back as PRIMARY. Any
        // non-primary reader becomes SECONDARY.
        ReaderFrame.DeviceType type = info.isPrimary() ? ReaderFrame.DeviceType.PRIMARY : ReaderFrame.DeviceType.SECONDARY;
        return new ReaderFrame(info.getUuid(), info.getAddress(), type, info.getPayload(), info.getRssi(),
                info.getTxPower(), info.getTimestamp());
    }
}
