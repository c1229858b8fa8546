/*
 * Keeps string values in a map whose every access is synchronised on the store.
 */
package security;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the backend hands out and expects back, such as the file sync token. Held in memory, so
 * a restarted SDK starts again with a full sync.
 */
public class SecureStore {

    /**
     * A plain HashMap, protected only by the synchronized methods below.
     */
    private final Map<String, String> values = new HashMap<>();

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, String value) {
        // Storing null is the same as remove, so get returns null both for a key that was never
        // set and for one that was cleared.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
