/*
 * Lets a result callback cross processes inside a Parcel. Writing an instance creates a local stub
 * on first use and puts its binder in the parcel. Reading one back turns that binder into an
 * IResultReceiver through asInterface. When the stub receives a result it calls deliverResult,
 * either directly or by posting a ResultTask to the handler. The handler is fixed at null, so
 * delivery happens on the thread that made the incoming call.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    /**
     * Parcel uses this to rebuild instances; each rebuilt instance wraps the binder that
     * writeToParcel stored.
     */
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {

        @Override // android.os.Parcelable.Creator
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean oneWay = false;
    final Handler handler = null;
    /**
     * Null until the instance is read from a parcel or written out for the first time; after that
     * it is the endpoint shared by every parcel written from this instance.
     */
    IResultReceiver remote;

    /**
     * Holds one result so it can be posted to a handler and delivered later on that handler's
     * thread.
     */
    class ResultTask implements Runnable {
        final Bundle data;
        final int resultCode;

        ResultTask(int resultCode, Bundle data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        /**
         * Called when it is time to start the task.
         */
        @Override
        public void run() {
            ResultReceiver.this.deliverResult(this.resultCode, this.data);
        }
    }

    class LocalReceiver extends IResultReceiver.Stub {
        @Override // IResultReceiver
        public void onResult(int resultCode, Bundle data) {
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(new ResultTask(resultCode, data));
            } else {
                ResultReceiver.this.deliverResult(resultCode, data);
            }
        }
    }

    /**
     * Empty, so results are dropped unless a subclass overrides this method.
     */
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    ResultReceiver(Parcel in) {
        // If the parcel held a null binder, asInterface returns null, and writeToParcel would then
        // create a fresh local receiver.
        this.remote = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel out, int flags) {
        // The lock ensures only one LocalReceiver is ever created, even when two threads write at
        // once, so every parcel carries the same binder.
        synchronized (this) {
            if (this.remote == null) {
                this.remote = new LocalReceiver();
            }
            out.writeStrongBinder(this.remote.asBinder());
        }
    }
}
