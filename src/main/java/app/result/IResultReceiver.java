/*
 * Defines a binder interface with one callback that carries an int result code and an optional
 * Bundle. Stub is the receiving side: it unpacks each incoming call transaction and passes it to
 * onResult. asInterface hands back the stub itself when the binder is in the same process, and
 * otherwise wraps the binder in a Proxy.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onResult(int resultCode, Bundle bundle);

    public abstract class ParcelUtils {
        /**
         * The sender writes an int flag first. Zero means the value was null, and then nothing
         * else is read. A nonzero flag means the object's bytes follow, so the creator is called
         * to read them.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }

    public abstract class Stub extends Binder implements IResultReceiver {
        public Stub() {
            // Registering under this descriptor lets queryLocalInterface on the same binder return
            // this object, which asInterface depends on.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A missing or mismatched local interface means the binder belongs to another process,
            // so calls must go through a Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IResultReceiver)) ? new Proxy(iBinder) : (IResultReceiver) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Call transactions carry the caller's interface token before their arguments;
            // enforceInterface reads and checks it so the argument reads that follow start at the
            // right position.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                parcel.enforceInterface("android.support.v4.os.IResultReceiver");
            }
            if (code != INTERFACE_TRANSACTION) {
                if (code != FIRST_CALL_TRANSACTION) {
                    // Codes other than the first call code fall back to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
                }
                // Arguments are read in the order they were written: the result code, then the
                // presence flag and the Bundle.
                onResult(parcel.readInt(), (Bundle) ParcelUtils.readParcelable(parcel, Bundle.CREATOR));
                return true;
            }
            // A descriptor query is answered without calling onResult.
            reply.writeString("android.support.v4.os.IResultReceiver");
            return true;
        }

        private static class Proxy implements IResultReceiver {
            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.binder;
            }

            // This proxy has no implementation of its own for the remote call.
            @Override
            public void onResult(int resultCode, Bundle bundle) {
                throw new AbstractMethodError();
            }
        }
    }
}
