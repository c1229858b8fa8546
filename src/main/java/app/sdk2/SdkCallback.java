/*
 * Four results, one per permission; SdkController passes false for a denial or a null answer.
 */
package app.sdk2;

/**
 * Receives the user's answers to the permission requests made through SdkController.
 */
public interface SdkCallback
{
    void onLocationPermissionResult(boolean granted);

    void onScanPermissionResult(boolean granted);

    void onConnectPermissionResult(boolean granted);

    void onAdvertisePermissionResult(boolean granted);
}
