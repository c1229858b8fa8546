/*
 * Turns one JSON file entry of the sync answer into an SdkFile and wraps it. fromJson validates
 * the name, picks exactly one data kind, converts the metadata values, builds the FileLocation and
 * state, and then applies the stored-file flags. The wrapper only hands the built file on through
 * toSdkFile.
 */
package app.backend;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.FileName;
import app.core.FileNameException;

import app.model.FileDefinition;
import app.model.FileInterface;
import app.model.FileState;
import app.model.SdkFile;

import app.types.FileMode;

import sdk.model.MetadataValue;

/**
 * One file of the backend's synchronizeNeonFiles answer. Its JSON fields:
 * "name" and "version" (required), "state" (a FileState name), "fileId", "projectId",
 * "projectPrefix", "interfaceData" (interface files) or "definitionData" (definition files, base64),
 * "description", "icon" (base64 image), "vcp", "url" and "key" (where the file is served), and
 * "metadata": an object whose values are numbers (long), strings, or {"base64": "..."}. A stored
 * file also carries "active" and "defaults" (FileMode names).
 */
public final class FileUpdate {

    private final SdkFile file;

    public FileUpdate(SdkFile file) {
        this.file = file;
    }

    public static FileUpdate fromJson(JSONObject json) throws JSONException {
        FileName name;
        // Validation errors from FileName are rethrown as JSONException, so callers deal with a
        // single failure type for bad entries.
        try {
            name = new FileName(json.getString("name"), json.getInt("version"));
        } catch (FileNameException e) {
            throw new JSONException(e.getMessage());
        }
        // A missing fileId becomes 0 and is still passed to the interface or definition.
        long fileId = json.optLong("fileId", 0L);
        FileInterface fileInterface = null;
        FileDefinition fileDefinition = null;
        // interfaceData wins when both fields are present. A file with neither field is rejected
        // rather than built without data.
        if (!json.isNull("interfaceData")) {
            fileInterface = new FileInterface(fileId, json.getString("interfaceData"));
        } else if (!json.isNull("definitionData")) {
            fileDefinition = new FileDefinition(fileId, json.getString("definitionData"));
        } else {
            throw new JSONException("file " + name + " has neither interfaceData nor definitionData");
        }
        // LinkedHashMap keeps the metadata in the order meta.keys() yields it.
        Map<String, MetadataValue> metadata = new LinkedHashMap<>();
        JSONObject meta = json.optJSONObject("metadata");
        if (meta != null) {
            Iterator<String> keys = meta.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = meta.get(key);
                // A nested object is read only through its "base64" field, and a missing field
                // throws JSONException.
                if (value instanceof JSONObject) {
                    metadata.put(key, MetadataValue.ofBase64(((JSONObject) value).getString("base64")));
                } else if (value instanceof Number) {
                    // Numbers are cut to long, so 1.9 is stored as 1.
                    metadata.put(key, MetadataValue.ofLong(((Number) value).longValue()));
                } else {
                    // Every other value becomes its text, so true is stored as "true".
                    metadata.put(key, MetadataValue.ofString(String.valueOf(value)));
                }
            }
        }
        // url and key may both be null when the entry has no location.
        FileLocation location = new FileLocation(optString(json, "url"), optString(json, "key"));
        SdkFile file = new SdkFile(name, optString(json, "description"), optString(json, "icon"), metadata,
                json.optLong("projectId", 0L), optString(json, "projectPrefix"), fileInterface, fileDefinition,
                json.optBoolean("vcp", false), location, FileState.fromName(optString(json, "state")));
        // Flags are set after construction. A missing "active" field leaves the file inactive.
        file.setActive(json.optBoolean("active", false));
        JSONArray defaults = json.optJSONArray("defaults");
        for (int i = 0; defaults != null && i < defaults.length(); i++) {
            // Each name must match a FileMode constant, otherwise valueOf throws
            // IllegalArgumentException, which is not a JSONException.
            file.setDefault(FileMode.valueOf(defaults.getString(i)), true);
        }
        return new FileUpdate(file);
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, and either case yields null
        // rather than text. A number such as 5 comes back as "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public SdkFile toSdkFile() {
        // Returns the held instance itself, not a copy.
        return file;
    }
}
