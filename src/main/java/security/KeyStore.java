package security;

import java.util.HashMap;
import java.util.Map;

/**
 * The file keys delivered with the synchronised files, by file name.
 */
public class KeyStore {

    private final Map<String, String> keys = new HashMap<>();

    public synchronized void putKey(String fileName, String key) {
        keys.put(fileName, key);
    }

    public synchronized String getKey(String fileName) {
        return keys.get(fileName);
    }
}
