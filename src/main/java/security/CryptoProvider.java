/*
 * Builds the checksum text that goes with backend requests.
 */
package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums for request payloads the backend verifies.
 */
public class CryptoProvider {

    /** SHA-256 of the UTF-8 text, base64 encoded without line breaks. */
    public String digest(String text) {
        try {
            // The text is encoded as UTF-8 first, so the same text always gives the same hash. A
            // null text throws NullPointerException.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // The 32-byte hash becomes 44 base64 characters. NO_WRAP leaves out the trailing
            // newline.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not reached in practice. It
            // is rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
