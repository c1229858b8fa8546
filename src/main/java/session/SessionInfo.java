package session;

/**
 * SessionInfo of a DRM session (media.drm); its callers use no members of it.
 */
public final class SessionInfo {
}
