/*
 * Remote call that sends one TelemetryData record to the bound service and then completes the task
 * with a null result.
 */
package telemetry.client;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {

    public final TelemetryData request;

    public TelemetryCallback(TelemetryData request) {
        this.request = request;
    }

    @Override
    public final void accept(Object service, Object source) throws RemoteException {
        // The casts expect a ServiceClient and a TaskCompletionSource; any other type throws
        // ClassCastException.
        ServiceClient client = (ServiceClient) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) source;
        client.getService().execute(request);
        // Reached only if execute returns normally; a RemoteException propagates and no result is
        // set.
        taskSource.setResult(null);
    }
}
