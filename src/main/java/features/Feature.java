/*
 * Holds one Play services Feature constant, CLIENT_TELEMETRY at version 1; the private constructor
 * prevents instances.
 */
package features;

/**
 * Play services features that this code's API calls require.
 */
public final class Feature {

    public static final com.google.android.gms.common.Feature TELEMETRY = new com.google.android.gms.common.Feature("CLIENT_TELEMETRY", 1L);

    private Feature() {
    }
}
