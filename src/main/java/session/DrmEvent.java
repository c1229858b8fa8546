package session;

/**
 * DrmEvent of a DRM session (media.drm); its callers use no members of it.
 */
public final class DrmEvent {
}
