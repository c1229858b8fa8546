/*
 * Adapts the play services Api client-builder contract to ServiceClient. Every argument the API
 * supplies is passed straight to the ServiceClient constructor.
 */
package telemetry.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Builds the ServiceClient of TelemetryClient's API.
 */
final class TelemetryClientFactory extends Api.AbstractClientBuilder<ServiceClient, TelemetryLoggingOptions> {

    @Override
    public ServiceClient buildClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        // Keeps no state, so each call makes a new client.
        return new ServiceClient(context, looper, clientSettings, options, callbacks, listener);
    }
}
