/*
 * Holds an immutable file identity made of a name and a version, checked when it is constructed.
 */
package app.core;

/**
 * Names a file by name and version; two files with the same name and version are the same file.
 */
public final class FileName {

    private final String name;
    private final int version;

    public FileName(String name, int version) throws FileNameException {
        // An empty name or a negative version is rejected here, so every instance has a non-empty
        // name and a version of at least 0.
        if (name == null || name.isEmpty()) {
            throw new FileNameException("File name must not be empty");
        }
        if (version < 0) {
            throw new FileNameException("File version must not be negative");
        }
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileName)) return false;
        FileName other = (FileName) o;
        return version == other.version && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // For example, name "a" (hash 97) with version 2 gives 31*97+2 = 3009.
        return 31 * name.hashCode() + version;
    }

    @Override
    public String toString() {
        // For example, "lock" with version 2 gives "lock v2".
        return name + " v" + version;
    }
}
