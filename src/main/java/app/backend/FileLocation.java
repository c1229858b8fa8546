/*
 * Holds an immutable pair of url and key that names a served file. Equality and hashing use both
 * parts.
 */
package app.backend;

import java.util.Objects;

/**
 * Where the backend serves a file: its url and key. An add-file request names the file by it.
 */
public final class FileLocation {

    private final String url;
    private final String key;

    public FileLocation(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileLocation)) return false;
        FileLocation other = (FileLocation) o;
        // Compares both fields null-safely, so two locations with null url and equal keys are
        // equal.
        return Objects.equals(url, other.url) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, key);
    }

    @Override
    public String toString() {
        // For example, url "u" and key "k" give "u#k", and a null part prints as "null".
        return url + "#" + key;
    }
}
