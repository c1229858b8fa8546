/*
 * Collects static helpers for the app: hex and text formatting of bytes, definition and reader
 * ids, masking, the network check, icon decoding and vibration feedback. getAppVersion and
 * isInternetAvailable also store an application Context in a static field, and vibrate depends on
 * that field. vibrate does nothing until one of them has run.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

/**
 * Small helpers of the app: byte formatting, network check, LC message state and feedback.
 */
public final class AppUtils
{
    /**
     * Whether vibrate gives haptic feedback; loaded from and saved to the settings.
     */
    public static boolean vibrationEnabled = false;

    /**
     * Prefers the application context, so that no activity is held statically.
     */
    private static Context context;

    private AppUtils() {
    }

    /**
     * The version name of the installed package, or "" when the package manager does not know it.
     */
    public static String getAppVersion(Context ctx) {
        // MainActivity asks on every resume, so vibrate has a context
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        try {
            // The lookup is on this app's own package name.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String toHexString(byte[] data) {
        // Null gives "" instead of throwing.
        if (data == null) {
            return "";
        }
        // Sized at two characters per byte.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps negative bytes from sign-extending. For example, (byte) 0xAB becomes
            // 171 and gives "AB", not "FFFFFFAB".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Keeps the printable ASCII characters of data, e.g. {0x48, 0x00, 0x69} gives "Hi".
     */
    public static String toPrintableString(byte[] data) {
        // A null array throws NullPointerException here, which is why formatDesignator checks for
        // null first.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Bytes from 0x80 up are negative in Java, so they fail the first test and are dropped
            // along with control characters.
            if (b >= 0x20 && b < 0x7F) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Big-endian unsigned value of up to four bytes, e.g. {0x00, 0x1E} gives 30.
     */
    public static int bytesToInt(byte[] data) {
        // An empty array gives 0.
        int value = 0;
        for (byte b : data) {
            // More than four bytes shifts the first ones out. For example, {0x01, 0, 0, 0, 0x02}
            // gives 2. Four bytes starting at 0x80 or above give a negative int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The app keeps no LC message state of its own: the dialogs hold the message they answer.
     */
    public static void clearPendingLcState() {
    }

    public static boolean isInternetAvailable(Context ctx) {
        // Also stores the context for vibrate, as getAppVersion does.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or without a ConnectivityManager, the answer is no connection.
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only checks that the network claims internet capability, not that a server is reachable.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Feedback when a card was used: a short vibration if enabled in the settings.
     */
    public static void vibrate() {
        // Does nothing while vibration is off or before a context has been stored.
        if (vibrationEnabled && context != null) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A single vibration of 100 ms at the default strength.
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    /**
     * The id of a definition file shown to and passed between screens: its definition bytes in
     * hex. normalizeId gives the same id from the file's encoded (base64) form.
     */
    public static String decodeDefinition(byte[] definition) {
        // For example, the bytes {0x01, 0x02} give "0102".
        return toHexString(definition);
    }

    public static Bitmap decodeIcon(String iconData) {
        // Malformed base64 throws IllegalArgumentException. For bytes that are not an image,
        // decodeByteArray returns null, so callers get a null Bitmap.
        byte[] bytes = Base64.decode(iconData, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A reader designator: its printable text, or hex when it has none.
     */
    public static String formatDesignator(byte[] payload) {
        if (payload == null) {
            return "";
        }
        String text = toPrintableString(payload);
        // When no byte is printable, hex is used instead. For example, {0x01, 0x02} gives "0102".
        // With a mix, only the printable bytes are kept.
        return text.isEmpty() ? toHexString(payload) : text;
    }

    /**
     * Replaces all but the last visible characters with '*', e.g. ("0012AB34", 4) gives "****AB34".
     */
    public static String maskValue(String value, int visible) {
        // Null, and strings no longer than the visible count, come back unchanged.
        if (value == null || value.length() <= visible) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length() - visible; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - visible)).toString();
    }

    /**
     * The id of a definition file from its base64 encoded definition, as decodeDefinition gives it.
     */
    public static String normalizeId(String encodedId) {
        // For example, "AQI=" decodes to {0x01, 0x02} and gives "0102", the same id that
        // decodeDefinition gives for those bytes.
        return toHexString(Base64.decode(encodedId, Base64.DEFAULT));
    }
}
