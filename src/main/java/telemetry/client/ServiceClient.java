/*
 * Subclasses GmsClient to bind to the play services telemetry service. The overrides supply the
 * service id, descriptor, start action, minimum APK version, extra request arguments and required
 * feature. createServiceInterface turns the bound IBinder into an ITelemetryService. The options
 * given at construction become the extra arguments of the service request.
 */
package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import features.Feature;

/**
 * Connection to the play services client telemetry service.
 */
public final class ServiceClient extends GmsClient<ITelemetryService> {

    /**
     * The service id handed to GmsClient.
     */
    private static final int SERVICE_ID = 270;

    private final TelemetryLoggingOptions options;

    public ServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        super(context, looper, SERVICE_ID, clientSettings, callbacks, listener);
        this.options = options;
    }

    @Override
    protected ITelemetryService createServiceInterface(IBinder binder) {
        // When there is no binder, no interface is built and null is returned.
        if (binder == null) {
            return null;
        }
        // When the service runs in the same process, the binder returns the object itself, so
        // calls skip parcelling. Otherwise they go through the Proxy.
        IInterface local = binder.queryLocalInterface(ITelemetryService.DESCRIPTOR);
        if (local instanceof ITelemetryService) {
            return (ITelemetryService) local;
        }
        return new ITelemetryService.Proxy(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return ITelemetryService.DESCRIPTOR;
    }

    @Override
    protected String getStartServiceAction() {
        // The intent action used when binding to the service.
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public int getMinApkVersion() {
        // The lowest play services APK version this client accepts.
        return 203400000;
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        // The extra arguments come from the logging options given to the constructor, via zaa.
        return options.zaa();
    }

    @Override
    protected boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public com.google.android.gms.common.Feature[] getApiFeatures() {
        // The feature that the connected service has to support.
        return new com.google.android.gms.common.Feature[] {Feature.TELEMETRY};
    }
}
