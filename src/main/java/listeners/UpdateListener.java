/*
 * Receives either the OK status of the update or the failure.
 */
package listeners;

import app.core.SdkError;

/**
 * Receives the answer of updateDeviceInfo.
 */
public interface UpdateListener {

    void onDeviceInfoUpdated(SdkError status);

    void onError(SdkError error);
}
