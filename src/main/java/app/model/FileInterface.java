/*
 * Value type naming an interface file by file id and interface data; equal fields make equal
 * objects, which FileStore relies on when it looks a file up by interface.
 */
package app.model;

import java.util.Objects;

/**
 * Names an interface file: its file id and its interface data (LC project prefix and id).
 */
public final class FileInterface {

    private final long fileId;
    private final String interfaceData;

    public FileInterface(long fileId, String interfaceData) {
        this.fileId = fileId;
        this.interfaceData = interfaceData;
    }

    public long getFileId() {
        return fileId;
    }

    public String getInterfaceData() {
        return interfaceData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInterface)) return false;
        FileInterface other = (FileInterface) o;
        // Both fields must match; a null interfaceData equals only another null.
        return fileId == other.fileId && Objects.equals(interfaceData, other.interfaceData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileId, interfaceData);
    }

    @Override
    public String toString() {
        // Gives fileId:data, for example 7:abc, which appears in FileStore's not-found messages
        // and in no JSON.
        return fileId + ":" + interfaceData;
    }
}
