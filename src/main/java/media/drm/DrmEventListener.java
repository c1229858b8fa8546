/*
 * Callback contract that receives session lifecycle, key exchange and segment notifications, each
 * carrying the SessionInfo it concerns. Most methods also take a UUID that tags that particular
 * event. The two segment callbacks report a source and a destination file, a success flag, and
 * start and end times.
 */
package media.drm;

import java.util.UUID;

import session.DrmEvent;
import session.KeyData;
import session.KeyQuery;
import session.SessionInfo;

import app.core.FileName;
import app.core.ReaderInfo;
import app.core.SdkError;

public interface DrmEventListener {

    void onSetup(SessionInfo sessionInfo, ReaderInfo readerInfo);

    void onSessionStart(long parentId, DrmEvent drmEvent, SessionInfo sessionInfo);

    void onSessionStop(long parentId, DrmEvent drmEvent, SessionInfo sessionInfo);

    void onRelease(UUID releaseUuid, SessionInfo sessionInfo);

    void onDrmInit(SdkError sdkError, UUID drmInitUuid, SessionInfo sessionInfo);

    void onKeyRequest(byte[] requestData, SessionInfo sessionInfo, UUID keyRequestUuid);

    void onKeyResponse(byte[] responseData, KeyData keyData, SessionInfo sessionInfo, UUID keyResponseUuid);

    void onProvision(KeyData keyData, SessionInfo sessionInfo, UUID provisionUuid);

    void onQuery(SessionInfo sessionInfo, KeyQuery keyQuery);

    /**
     * The only callback here that returns a value, so an implementation must answer with a boolean
     * for this validation step.
     */
    boolean onValidate(byte[] validateData, SessionInfo sessionInfo, FileName sourceFile, UUID validateUuid);

    /**
     * Besides its UUID, a retry reports its start time, the triggering event and an int id.
     */
    void onRetry(UUID retryUuid, long startTime, DrmEvent drmEvent, int id, SessionInfo sessionInfo);

    void onSegmentLoad(FileName sourceFile, FileName destFile, boolean segmentLoaded, SessionInfo sessionInfo, UUID loadUuid, long startTime, long endTime);

    void onSegmentComplete(FileName sourceFile, FileName destFile, boolean segmentComplete, SessionInfo sessionInfo, UUID completeUuid, long startTime, long endTime);
}
