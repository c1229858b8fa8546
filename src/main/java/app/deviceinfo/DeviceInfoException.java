/*
 * Wraps an SdkError so the device-info code can rethrow engine failures with their error and, when
 * given, the engine exception that caused them.
 */
package app.deviceinfo;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

/**
 * Carries the SdkError of a failed deviceinfo operation.
 */
public class DeviceInfoException extends AbstractSdkException {

    public DeviceInfoException(SdkError error) {
        super(error);
    }

    public DeviceInfoException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
