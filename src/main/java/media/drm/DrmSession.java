/*
 * Contract for a DRM session: open it by file name, register a callback, configure it, feed it key
 * responses and queries, drive start and stop, and close it. Most operations can throw
 * DrmException; closeSession, isRequestValid, reset and setSessionId are declared without it.
 */
package media.drm;

import java.util.ArrayList;

import session.DrmEvent;
import session.KeyData;
import session.SessionCallback;
import session.SessionInfo;
import session.SessionResult;

import app.core.FileName;
import app.core.ReaderInfo;

import errors.DrmException;

public interface DrmSession {
    /**
     * Returns a SessionResult, so the outcome of opening goes back to the caller.
     */
    SessionResult openSession(FileName fileName) throws DrmException;

    boolean isOpen() throws DrmException;

    void closeSession(byte[] sessionId);

    void setCallback(SessionCallback sessionCallback) throws DrmException;

    void update(byte[] response, KeyData keyData, SessionInfo sessionInfo) throws DrmException;

    void configure(FileName fileName, boolean firstFlag, boolean secondFlag, boolean thirdFlag) throws DrmException;

    void queryKey(byte[] query, long time, SessionInfo sessionInfo) throws DrmException;

    boolean isRequestValid(SessionInfo sessionInfo);

    void start() throws DrmException;

    void stop() throws DrmException;

    void reset();

    void close() throws DrmException;

    /**
     * handleEvent and handleEventAlt share one signature, and both return a boolean.
     */
    boolean handleEvent( long eventId, DrmEvent drmEvent, SessionInfo sessionInfo) throws DrmException;

    boolean handleEventAlt( long eventId, DrmEvent drmEvent, SessionInfo sessionInfo) throws DrmException;

    void setEventState(ReaderInfo readerInfo, int state) throws DrmException;

    void setSessionId(byte[] sessionId);

    /**
     * Returns a raw ArrayList, so the element type is not checked for callers.
     */
    ArrayList getStoredKeys() throws DrmException;

    String getProperty(String property) throws DrmException;
}
