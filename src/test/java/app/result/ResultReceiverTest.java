/*
 * Checks the parcel and binder side of app.result.ResultReceiver. Parcelling a receiver exposes an
 * IResultReceiver stub binder, and raw transactions on that binder reach the original receiver's
 * deliverResult. A sender in another process is imitated by writing the interface token, the
 * result code and a presence flag plus an optional Bundle by hand. Results are asserted right
 * after transact, with no looper step, so delivery here happens during the call.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    /**
     * The interface token written ahead of each transaction and returned for
     * INTERFACE_TRANSACTION.
     */
    private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

    /** The receiver an app would subclass: it records what deliverResult is handed. */
    static class Recorder extends ResultReceiver {
        final List<Object[]> results = new ArrayList<>();

        Recorder(Parcel in) {
            super(in);
        }

        @Override
        protected void deliverResult(int resultCode, Bundle resultData) {
            results.add(new Object[] {resultCode, resultData});
        }
    }

    private static Recorder newRecorder() {
        // The constructor reads a binder from the parcel, here a null one. The parcel is recycled
        // once the constructor has read it.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        Recorder recorder = new Recorder(empty);
        empty.recycle();
        return recorder;
    }

    /** Writes the receiver to a parcel, as when it is put in an Intent, and reads it back. */
    private static ResultReceiver roundTrip(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end where
        // createFromParcel would find nothing.
        parcel.setDataPosition(0);
        ResultReceiver back = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    /** What a sender in another process puts on the wire: token, result code, flagged Bundle. */
    private static boolean send(IBinder binder, int code, String token, int resultCode, Bundle bundle) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeInt(resultCode);
        // A 0 flag means no Bundle; a 1 is followed by the Bundle's own parcel form, the layout
        // the stub reads back.
        if (bundle == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        }
        try {
            // Sent one-way with no reply parcel; transact returns whether the stub handled the
            // code.
            return binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Test
    public void parceledReceiverCarriesOneBinderThatDeliversTransactedResults() throws Exception {
        Recorder recorder = newRecorder();
        ResultReceiver back = roundTrip(recorder);
        assertNotNull(back.remote);
        IBinder binder = back.remote.asBinder();
        // Parcelling hands out the recorder's own stub binder, and a second round trip reuses that
        // binder rather than making another.
        assertSame(recorder.remote.asBinder(), binder);
        assertSame(binder, roundTrip(recorder).remote.asBinder());

        Bundle bundle = new Bundle();
        bundle.putString("card", "neon-1");
        // Code 1 carries a result. The Bundle case and the null case must both be delivered in
        // order with their result codes.
        assertTrue(send(binder, 1, DESCRIPTOR, 7, bundle));
        assertTrue(send(binder, 1, DESCRIPTOR, -3, null));

        assertEquals(2, recorder.results.size());
        assertEquals(7, recorder.results.get(0)[0]);
        assertEquals("neon-1", ((Bundle) recorder.results.get(0)[1]).getString("card"));
        assertEquals(-3, recorder.results.get(1)[0]);
        assertNull(recorder.results.get(1)[1]);
    }

    @Test
    public void binderAnswersItsDescriptorAndIgnoresUnknownCodes() throws Exception {
        IBinder binder = roundTrip(newRecorder()).remote.asBinder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface query needs no token and answers with the descriptor in the reply.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        assertEquals(DESCRIPTOR, reply.readString());

        Recorder recorder = newRecorder();
        binder = roundTrip(recorder).remote.asBinder();
        // An unknown code returns false and delivers nothing.
        assertFalse(send(binder, 2, DESCRIPTOR, 1, null));
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void asInterfaceKeepsTheLocalStubAndWrapsAForeignBinder() {
        Recorder recorder = newRecorder();
        roundTrip(recorder);
        // In-process, asInterface returns the stub itself; a null binder gives null.
        assertSame(recorder.remote, IResultReceiver.Stub.asInterface(recorder.remote.asBinder()));
        assertNull(IResultReceiver.Stub.asInterface(null));

        // A bare Binder has no local interface, so asInterface wraps it in a proxy that hands back
        // the same binder.
        Binder foreign = new Binder();
        IResultReceiver proxy = IResultReceiver.Stub.asInterface(foreign);
        assertFalse(proxy instanceof IResultReceiver.Stub);
        assertSame(foreign, proxy.asBinder());
    }
}
