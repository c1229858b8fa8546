/*
 * Pairs the overall result code with its ErrorInfo. getErrorMessage gives the description used as
 * an SdkException message.
 */
package sdk.model;

/**
 * The outcome of a public SDK operation: the result code and the error details.
 */
public interface OperationResult {

    boolean isOk();

    ErrorInfo getStatus();

    ResultCode getCode();

    /**
     * The description of the error details.
     */
    String getErrorMessage();
}
