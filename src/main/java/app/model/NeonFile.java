/*
 * Wraps an engine SdkFile as an SDK Card and forwards most getters to it. Only the activation flag
 * is held here: it starts as the file's own flag and afterwards changes only through setActive.
 * The file's FileState is translated to CardAvailability, and definition data is decoded from
 * base64 for getDefinition. Equality and hashing are delegated to the wrapped file, so two
 * wrappers of the same file compare equal.
 */
package app.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import sdk.model.Card;
import sdk.model.CardAvailability;
import sdk.model.MetadataValue;

/**
 * The public Card view of an engine file. The facade casts cards back to it.
 */
public class NeonFile implements Card {

    private final SdkFile file;
    private boolean active;

    public NeonFile(SdkFile file) {
        this.file = file;
        // The flag is copied once. Later changes to the SdkFile's flag do not reach this wrapper,
        // and setActive here does not reach the file; isActivated reads only this copy.
        this.active = file.isActive();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getName() {
        return file.getFileName().getName();
    }

    @Override
    public String getDescription() {
        return file.getDescription();
    }

    @Override
    public String getIconData() {
        return file.getIconData();
    }

    @Override
    public Map<String, MetadataValue> getMetadata() {
        return file.getMetadata();
    }

    @Override
    public CardAvailability getAvailability() {
        // Each engine state maps one to one onto a CardAvailability; FileState.unknown and any
        // state not listed fall through to UNKNOWN.
        switch (file.getState()) {
            case available:
                return CardAvailability.AVAILABLE;
            case request_add:
                return CardAvailability.REQUEST_ADD;
            case deploy_in_progress:
                return CardAvailability.DEPLOY_IN_PROGRESS;
            case deployed:
                return CardAvailability.DEPLOYED;
            case rejected:
                return CardAvailability.REJECTED;
            case request_remove:
                return CardAvailability.REQUEST_REMOVE;
            case remove_in_progress:
                return CardAvailability.REMOVE_IN_PROGRESS;
            case removed:
                return CardAvailability.REMOVED;
            default:
                return CardAvailability.UNKNOWN;
        }
    }

    @Override
    public long getFileId() {
        return file.getFileId();
    }

    @Override
    public long getProjectId() {
        return file.getProjectId();
    }

    @Override
    public String getProjectPrefix() {
        return file.getProjectPrefix();
    }

    @Override
    public boolean isActivated() {
        return active;
    }

    /**
     * A card is valid when it names its file and has a known state.
     */
    @Override
    public boolean isValid() {
        // A file with neither an interface nor a definition, or one still in FileState.unknown
        // (which the SdkFile constructor also substitutes for a null state), is invalid.
        return (isInterfaceFile() || isDefinitionFile()) && file.getState() != FileState.unknown;
    }

    @Override
    public boolean isVcp() {
        return file.isVcp();
    }

    @Override
    public boolean isInterfaceFile() {
        return file.getFileInterface() != null;
    }

    @Override
    public boolean isDefinitionFile() {
        return file.getFileDefinition() != null;
    }

    @Override
    public String getInterfaceData() {
        // Null rather than an exception when the file has no interface, so callers can probe both
        // data getters.
        return isInterfaceFile() ? file.getFileInterface().getInterfaceData() : null;
    }

    @Override
    public String getDefinitionData() {
        return isDefinitionFile() ? file.getFileDefinition().getDefinitionData() : null;
    }

    /**
     * Null for interface files; definition data that is not base64 gives its UTF-8 bytes.
     */
    @Override
    public byte[] getDefinition() {
        String data = getDefinitionData();
        if (data == null) {
            return null;
        }
        try {
            // Android's decoder throws IllegalArgumentException on input it cannot read as base64,
            // for example a character outside the alphabet; that case falls back to the raw text.
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return data.getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NeonFile)) return false;
        // Compares the wrapped files, which SdkFile compares by interface and definition only, so
        // the activation flag held here plays no part.
        return file.equals(((NeonFile) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
