/*
 * FCM is the only provider.
 */
package sdk.model;

/**
 * Push notification services a push token can come from.
 */
public enum PushProvider {
    FCM
}
