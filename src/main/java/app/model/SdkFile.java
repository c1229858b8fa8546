/*
 * Holds one file's description, metadata, project, interface or definition and storage location.
 * Alongside these it keeps mutable state: the lifecycle state, the activation flag and per-mode
 * default marks. Null description, icon and state are normalised at construction and the metadata
 * map is copied, so those getters never return null. isInstalled groups the deployed states and
 * toJson writes every field. Equality uses only the interface and definition objects, so a file
 * keeps its identity as its state and flags change.
 */
package app.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backend.FileLocation;
import app.core.FileName;
import app.types.FileMode;

import sdk.model.MetadataValue;

/**
 * A file (card) as the engine knows it. It is an interface file (named by its FileInterface) or a
 * definition file (named by its FileDefinition); that name is its identity.
 */
public class SdkFile {

    private final FileName fileName;
    private final String description;
    private final String iconData;
    private final Map<String, MetadataValue> metadata;
    private final long projectId;
    private final String projectPrefix;
    private final FileInterface fileInterface;
    private final FileDefinition fileDefinition;
    private final boolean vcp;
    private final FileLocation location;
    private FileState state;
    private boolean active;
    /**
     * Modes for which this file is the default. Starts empty, and setDefault adds or removes one
     * mode at a time.
     */
    private final EnumSet<FileMode> defaults = EnumSet.noneOf(FileMode.class);

    public SdkFile(FileName fileName, String description, String iconData, Map<String, MetadataValue> metadata,
                   long projectId, String projectPrefix, FileInterface fileInterface, FileDefinition fileDefinition,
                   boolean vcp, FileLocation location, FileState state) {
        this.fileName = fileName;
        this.description = description == null ? "" : description;
        this.iconData = iconData == null ? "" : iconData;
        // Copied into a LinkedHashMap, so later changes to the caller's map are not seen here and
        // toJson writes entries in their insertion order.
        this.metadata = metadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata);
        this.projectId = projectId;
        this.projectPrefix = projectPrefix;
        this.fileInterface = fileInterface;
        this.fileDefinition = fileDefinition;
        this.vcp = vcp;
        this.location = location;
        // A null state becomes unknown, which NeonFile.isValid treats as invalid.
        this.state = state == null ? FileState.unknown : state;
    }

    public FileName getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    public String getIconData() {
        return iconData;
    }

    public Map<String, MetadataValue> getMetadata() {
        // Callers get a read-only view; the map behind it is never changed after construction.
        return Collections.unmodifiableMap(metadata);
    }

    public long getProjectId() {
        return projectId;
    }

    public String getProjectPrefix() {
        return projectPrefix;
    }

    public FileInterface getFileInterface() {
        return fileInterface;
    }

    public FileDefinition getFileDefinition() {
        return fileDefinition;
    }

    /**
     * The interface's id takes precedence; a file with neither interface nor definition reports 0.
     */
    public long getFileId() {
        if (fileInterface != null) return fileInterface.getFileId();
        if (fileDefinition != null) return fileDefinition.getFileId();
        return 0L;
    }

    public boolean isVcp() {
        return vcp;
    }

    /**
     * Where the backend serves the file: the url and key an add request names.
     */
    public FileLocation getLocation() {
        return location;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    /**
     * True while the file is deployed to the plugin, including a pending removal.
     */
    public boolean isInstalled() {
        // Example: a file in request_remove counts as installed, while one in request_add or
        // removed does not. PluginClient.setFileState relies on this to decide whether to keep or
        // forget a file.
        return state == FileState.deployed || state == FileState.request_remove || state == FileState.remove_in_progress;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefault(FileMode mode) {
        return defaults.contains(mode);
    }

    /**
     * EnumSet add and remove ignore repeats, so setting the same mode twice leaves one entry.
     */
    public void setDefault(FileMode mode, boolean isDefault) {
        if (isDefault) {
            defaults.add(mode);
        } else {
            defaults.remove(mode);
        }
    }

    /**
     * The file in the form FileUpdate.fromJson reads, so a stored file can be read back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", fileName.getName());
        json.put("version", fileName.getVersion());
        json.put("description", description);
        json.put("icon", iconData);
        JSONObject meta = new JSONObject();
        for (Map.Entry<String, MetadataValue> entry : metadata.entrySet()) {
            MetadataValue value = entry.getValue();
            // Long values are written as JSON numbers and base64 values as an object {"base64":
            // value}. Every other value type is written as its string value.
            switch (value.getValueType()) {
                case longValue:
                    meta.put(entry.getKey(), value.getLongValue().longValue());
                    break;
                case base64Value:
                    meta.put(entry.getKey(), new JSONObject().put("base64", value.getBase64Value()));
                    break;
                default:
                    meta.put(entry.getKey(), value.getStringValue());
                    break;
            }
        }
        json.put("metadata", meta);
        json.put("fileId", getFileId());
        json.put("projectId", projectId);
        json.put("projectPrefix", projectPrefix);
        // org.json drops a key whose value is null, so interfaceData or definitionData is absent
        // rather than null when the file lacks that part. The url and key below behave the same
        // way without a location.
        json.put("interfaceData", fileInterface == null ? null : fileInterface.getInterfaceData());
        json.put("definitionData", fileDefinition == null ? null : fileDefinition.getDefinitionData());
        json.put("vcp", vcp);
        json.put("url", location == null ? null : location.getUrl());
        json.put("key", location == null ? null : location.getKey());
        // Written by enum name, for example "deploy_in_progress", so a reader can restore it with
        // FileState.valueOf.
        json.put("state", state.name());
        json.put("active", active);
        JSONArray modes = new JSONArray();
        // EnumSet iterates in FileMode declaration order, so the array's order does not depend on
        // the order setDefault was called in.
        for (FileMode mode : defaults) {
            modes.put(mode.name());
        }
        json.put("defaults", modes);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SdkFile)) return false;
        SdkFile other = (SdkFile) o;
        // Name, state, project and flags are ignored: two objects with equal interface and
        // definition are the same file, and two with both parts null are equal too. hashCode
        // hashes the same two fields, so it stays consistent with this.
        return Objects.equals(fileInterface, other.fileInterface) && Objects.equals(fileDefinition, other.fileDefinition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileInterface, fileDefinition);
    }

    @Override
    public String toString() {
        return fileName + " (" + state + ")";
    }
}
