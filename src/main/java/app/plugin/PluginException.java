/*
 * Exception thrown by every PluginHandler method; it wraps an SdkError, optionally with its cause.
 */
package app.plugin;

import app.core.SdkError;

import app.sdk.AbstractSdkException;

/**
 * Carries the SdkError of a failed plugin operation.
 */
public class PluginException extends AbstractSdkException {

    public PluginException(SdkError error) {
        super(error);
    }

    public PluginException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
