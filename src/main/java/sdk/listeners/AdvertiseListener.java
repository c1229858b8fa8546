package sdk.listeners;

/**
 * Marker for every public listener, so that one check covers them all.
 */
public interface AdvertiseListener {
}
