/*
 * onError comes instead of onSyncFinished when the request or its answer fails.
 */
package listeners;

import app.backend.FileUpdate;
import app.core.SdkError;

/**
 * Receives the answer of synchronizeNeonFiles: one onFileUpdate per file, then onSyncFinished.
 */
public interface NeonFilesListener {

    void onFileUpdate(FileUpdate update);

    void onSyncFinished(SdkError status);

    void onError(SdkError error);
}
