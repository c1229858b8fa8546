/*
 * Client that logs TelemetryData through Play services. log builds a TaskApiCall that runs a
 * TelemetryCallback and submits it as a best-effort write. The static API, built from a shared
 * client key and client factory, identifies the connection for every instance.
 */
package telemetry.client;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import features.Feature;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    /**
     * One static key shared by every instance identifies this API's client connection.
     */
    private static final Api.ClientKey clientKey = new Api.ClientKey();

    private static final Api.AbstractClientBuilder clientFactory = new TelemetryClientFactory();

    public static final int apiVersion = 0;
    /**
     * Static fields initialise in textual order, so API must stay below clientFactory and clientKey
     * or it would receive nulls.
     */
    private static final Api API = new Api("ClientTelemetry.API", clientFactory, clientKey);

    public TelemetryClient(Context context, TelemetryLoggingOptions clientOptions) {
        // Every instance uses the same static API and the default settings.
        super(context, API, clientOptions, Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(Feature.TELEMETRY);
        // Auto-resolution is turned off, so no resolution flow starts when the service lacks the
        // telemetry feature.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        // Returns the Task from the best-effort write, which the caller can observe for
        // completion.
        return doBestEffortWrite(builder.build());
    }
}
