package session;

/**
 * Callback set on a DRM session (media.drm.DrmSession.setCallback); its callers use no members of it.
 */
public interface SessionCallback {
}
