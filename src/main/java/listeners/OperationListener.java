/*
 * Receives either the OK status of the report or the failure.
 */
package listeners;

import app.core.SdkError;

/**
 * Receives the answer of lastOperationResult.
 */
public interface OperationListener {

    void onOperationReported(SdkError status);

    void onError(SdkError error);
}
