/*
 * Add and remove each have a success callback, and their failures are split between onAddFileError
 * and onError.
 */
package listeners;

import app.core.SdkError;

/**
 * Receives the answers of requestAddFile and requestRemoveFile.
 */
public interface FileListener {

    void onFileAdded(SdkError status);

    void onAddFileError(SdkError error);

    void onFileRemoved(SdkError status);

    /** requestRemoveFile failed. */
    void onError(SdkError error);
}
