/*
 * Immutable record of one LC message that toJson turns into the JSON object the backend request
 * lists. The enums are written by name, the file interface as a nested object with its two fields,
 * and the raw bytes as a single-line base64 string.
 */
package app.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.types.InterfaceId;

/**
 * One LC message waiting to be sent to the backend.
 */
public final class LcMessage {

    private final int version;
    private final int segments;
    private final LcMessageSource source;
    private final LcMessageType type;
    private final FileInterface fileInterface;
    private final long timestamp;
    private final String message;
    private final InterfaceId interfaceId;
    /**
     * The array is kept as passed, so later changes by the caller show up in the JSON.
     */
    private final byte[] rawData;

    public LcMessage(int version, int segments, LcMessageSource source, LcMessageType type, FileInterface fileInterface,
                     long timestamp, String message, InterfaceId interfaceId, byte[] rawData) {
        this.version = version;
        this.segments = segments;
        this.source = source;
        this.type = type;
        this.fileInterface = fileInterface;
        this.timestamp = timestamp;
        this.message = message;
        this.interfaceId = interfaceId;
        this.rawData = rawData;
    }

    /**
     * The message as the backend's synchronizeLcMessages request lists it; the raw data is base64
     * encoded.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", version);
            json.put("segments", segments);
            // On org.json a put with a null value removes the key, so a missing source, type,
            // message, interface or data is left out of the JSON rather than written as null.
            json.put("source", source == null ? null : source.name());
            json.put("type", type == null ? null : type.name());
            // The nested object is added only when there is a file interface, so a message without
            // one has no fileInterface key.
            if (fileInterface != null) {
                JSONObject fi = new JSONObject();
                fi.put("fileId", fileInterface.getFileId());
                fi.put("interfaceData", fileInterface.getInterfaceData());
                json.put("fileInterface", fi);
            }
            json.put("timestamp", timestamp);
            json.put("message", message);
            json.put("interface", interfaceId == null ? null : interfaceId.name());
            // NO_WRAP keeps the base64 on one line with no trailing newline.
            json.put("data", rawData == null ? null : Base64.encodeToString(rawData, Base64.NO_WRAP));
            return json;
        } catch (JSONException e) {
            // put only fails for non-finite doubles, which this message has none of
            throw new IllegalStateException(e);
        }
    }
}
