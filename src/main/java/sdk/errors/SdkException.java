/*
 * Wraps an OperationResult in a checked exception, so SDK callers get both a message and the
 * structured result.
 */
package sdk.errors;

import sdk.model.OperationResult;

/**
 * Thrown by the public SDK API; carries the failed operation's result.
 */
public class SdkException extends Exception {

    private final OperationResult operationResult;

    public SdkException(OperationResult operationResult) {
        // A null result gives an exception with a null message, and getOperationResult then also
        // returns null.
        super(operationResult == null ? null : operationResult.getErrorMessage());
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
