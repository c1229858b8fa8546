/*
 * Pairs a ResultCode with an optional ErrorInfo and exposes them as an OperationResult. isOk looks
 * only at the code, so a status that is present does not by itself make the result fail.
 */
package app.model;

import sdk.model.ErrorInfo;
import sdk.model.OperationResult;
import sdk.model.ResultCode;

public final class ResultStatus implements OperationResult {

    private ResultCode code;
    private ErrorInfo status;

    public ResultStatus(ResultCode code, ErrorInfo status) {
        this.code = code;
        this.status = status;
    }

    @Override
    public ErrorInfo getStatus() {
        return status;
    }

    @Override
    public boolean isOk() {
        return code == ResultCode.OK;
    }

    @Override
    public ResultCode getCode() {
        return code;
    }

    @Override
    public String getErrorMessage() {
        // A null status gives a null message instead of an exception.
        return status == null ? null : status.getDescription();
    }

    @Override
    public String toString() {
        return "Acme Access Kit status, status: " + code + " " + status;
    }

}
