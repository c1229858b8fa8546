package telemetry.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Play services' availability check (GooglePlayServicesUtilLight) wants com.android.vending and
 * com.google.android.gms installed and signed with Google's own certificates (GoogleSignatureVerifier),
 * which no stand-in can have; the call therefore ends at that check with SERVICE_INVALID.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {

    @Test
    public void logReachesThePlayServicesCheck() throws Exception {
        TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(),
                TelemetryLoggingOptions.builder().build());
        Task<Void> task = client.log(new TelemetryData(0, null));
        for (int i = 0; i < 400 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(task.getException()), task.getException() instanceof ApiException);
        ConnectionResult cause = ((ApiException) task.getException()).getStatus().getConnectionResult();
        assertEquals(String.valueOf(task.getException()), ConnectionResult.SERVICE_INVALID, cause.getErrorCode());
    }
}
