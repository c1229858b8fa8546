package telemetry.client;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import api.ApiSpec;
import api.ClientBase;

import reporting.ClientOptions;
import reporting.TelemetryApi;
import reporting.TelemetryRequest;

import features.Feature;

import tasks.PushTask;

public final class TelemetryClient extends ClientBase implements TelemetryApi {

    private static final ApiSpec.ClientKey settings = new ApiSpec.ClientKey();

    private static final ApiSpec.ClientFactory clientFactory = new TelemetryClientFactory();

    public static final int apiVersion = 0;
    /**
     * Static fields initialise in textual order, so API must stay below clientFactory and settings
     * or it would receive nulls.
     */
    private static final ApiSpec API = new ApiSpec("ClientTelemetry.API", clientFactory, settings);

    public TelemetryClient(Context context, ClientOptions clientOptions) {
        super(context, API, clientOptions, Settings.DEFAULT);
    }

    @Override
    public final PushTask sendRequest(TelemetryRequest request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(Feature.TELEMETRY);
        // With auto-resolve off, a missing TELEMETRY feature is not resolved for this call.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        // The request is sent later, when TelemetryCallback runs; this returns the submitted task
        // at once.
        return submit(builder.build());
    }
}
