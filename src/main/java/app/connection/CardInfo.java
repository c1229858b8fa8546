/*
 * Wraps an SDK Card for the card list. Its read-only data is forwarded from the Card, and it adds
 * public mutable flags that the UI sets itself.
 */
package app.connection;

import java.util.Map;

import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.MetadataValue;

/**
 * One row of the card list: an SDK file plus the app's own flags for it. blinking is set while a
 * blink animation runs.
 */
public class CardInfo
{
    private final Card source;

    /**
     * The flags are public fields with no synchronization. Only enabled and active are initialized
     * from the card; the others start false.
     */
    public boolean enabled;
    public boolean active;
    public boolean globalDefault;
    public boolean projectDefault;
    public boolean preselected;
    public boolean blinking;
    public boolean processing;

    public CardInfo(Card source) {
        this.source = source;
        // Both flags start from the same activation state and can drift apart afterwards.
        this.enabled = source.isActivated();
        this.active = source.isActivated();
    }

    public Card getSource() {
        return source;
    }

    public CardAvailability getStatus() {
        return source.getAvailability();
    }

    public String getFileName() {
        return source.getName();
    }

    public long getRawId() {
        return source.getFileId();
    }

    public String getHexId() {
        // Formats the id as uppercase hex padded to at least eight digits. For example, 255 gives
        // "000000FF", and a value above 32 bits gives more digits.
        return String.format("%08X", source.getFileId());
    }

    public String getHexProjectId() {
        // The project id is formatted the same way as getHexId.
        return String.format("%08X", source.getProjectId());
    }

    public boolean isVcp() {
        return source.isVcp();
    }

    /**
     * Base64 image data, or "" when the file has no icon.
     */
    public String getIconData() {
        String icon = source.getIconData();
        // Maps a null icon to "" so callers never receive null.
        return icon != null ? icon : "";
    }

    public String getDescription() {
        return source.getDescription();
    }

    public Map<String, MetadataValue> getMetadata() {
        return source.getMetadata();
    }

    @Override
    public String toString() {
        return getFileName();
    }
}
