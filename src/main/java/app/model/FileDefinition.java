/*
 * Value type naming a definition file by file id and definition data; equal fields make equal
 * objects, which FileStore relies on when it looks a file up by definition.
 */
package app.model;

import java.util.Objects;

/**
 * Names a definition file: its file id and its definition, base64 encoded.
 */
public final class FileDefinition {

    private final long fileId;
    private final String definitionData;

    public FileDefinition(long fileId, String definitionData) {
        this.fileId = fileId;
        this.definitionData = definitionData;
    }

    public long getFileId() {
        return fileId;
    }

    public String getDefinitionData() {
        return definitionData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileDefinition)) return false;
        FileDefinition other = (FileDefinition) o;
        // Both fields must match; a null definitionData equals only another null.
        return fileId == other.fileId && Objects.equals(definitionData, other.definitionData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileId, definitionData);
    }

    @Override
    public String toString() {
        // Gives fileId:data, for example 7:abc, which appears in FileStore's not-found messages.
        return fileId + ":" + definitionData;
    }
}
