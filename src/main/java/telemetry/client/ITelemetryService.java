/*
 * Defines the Binder contract of the client telemetry service. Proxy packs each call into a Parcel
 * for a remote binder. ServiceClient hands out either that proxy or an in-process implementation.
 */
package telemetry.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Binder interface of the play services client telemetry service.
 */
public interface ITelemetryService extends IInterface {

    /**
     * Written as the interface token of each call, and used as the key for queryLocalInterface.
     */
    String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    void execute(TelemetryData data) throws RemoteException;

    /**
     * Client side for a binder in another process, which holds only the remote IBinder.
     */
    final class Proxy implements ITelemetryService {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /** One-way call: the telemetry data is sent and no answer is read. */
        @Override
        public void execute(TelemetryData data) throws RemoteException {
            // Parcels come from a pool. The finally block returns this one even when transact
            // throws.
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInterfaceToken(DESCRIPTOR);
                // The 0 or 1 flag in front tells the receiver whether TelemetryData follows.
                if (data == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    data.writeToParcel(parcel, 0);
                }
                // FLAG_ONEWAY returns without waiting for the service, and so no reply parcel is
                // passed.
                remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        }
    }
}
