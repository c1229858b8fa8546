package telemetry.client;

import calls.ResultCallback;

import reporting.ApiClient;
import reporting.TelemetryRequest;

import tasks.TaskSource;

public final class TelemetryCallback implements ResultCallback {

    public final TelemetryRequest request;

    public TelemetryCallback(TelemetryRequest request) {
        this.request = request;
    }

    @Override
    public final void accept(Object service, Object source) {
        TelemetryRequest telemetryRequest = request;
        ApiClient client = (ServiceClient) service;
        TaskSource taskSource = (TaskSource) source;
        int version = TelemetryClient.apiVersion;
        ((ITelemetryService) client.getService()).execute(telemetryRequest);
        // The task completes with null only after execute returns. If execute throws, no result is
        // set here.
        taskSource.setResult(null);
    }
}
