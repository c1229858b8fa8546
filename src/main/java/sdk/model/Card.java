/*
 * Describes a card as the app reads it: display data, metadata, deployment availability, ids and
 * the flags that tell an interface file from a definition file. The abstract getters carry the
 * data, and the default methods near the end are aliases computed only from them, so an
 * implementation supplies just the abstract ones.
 */
package sdk.model;

import java.util.Map;

/**
 * A card (NEON file) as the SDK hands it to the app. A card is either an interface file, named by
 * its LC project (prefix and project id), or a definition file, named by its encoded definition.
 */
public interface Card {

    String getName();

    String getDescription();

    /**
     * The icon as base64 encoded image data, "" when the card has none.
     */
    String getIconData();

    /**
     * Each value says by its ValueType whether it is a long, a string or base64 bytes.
     */
    Map<String, MetadataValue> getMetadata();

    CardAvailability getAvailability();

    long getFileId();

    long getProjectId();

    String getProjectPrefix();

    boolean isActivated();

    boolean isValid();

    boolean isVcp();

    boolean isInterfaceFile();

    boolean isDefinitionFile();

    String getInterfaceData();

    String getDefinitionData();

    /**
     * Follows isInterfaceFile, so overriding that method changes this one too.
     */
    default boolean hasProject() {
        return isInterfaceFile();
    }

    /**
     * Follows isDefinitionFile.
     */
    default boolean hasDefinition() {
        return isDefinitionFile();
    }

    /**
     * The definition bytes of a definition file (its definition data is their base64 form).
     */
    byte[] getDefinition();

    /**
     * Goes through hasProject, so it also ends at isInterfaceFile unless hasProject is overridden.
     */
    default boolean isNewFormat() {
        return hasProject();
    }

    default String getPrefix() {
        return getProjectPrefix();
    }

    /**
     * An alias of hasDefinition, and so of isDefinitionFile.
     */
    default boolean isEncoded() {
        return hasDefinition();
    }

    /**
     * Returns the base64 definition data. AppUtils.normalizeId turns it into the same hex id that
     * decodeDefinition gives from getDefinition.
     */
    default String getEncodedId() {
        return getDefinitionData();
    }
}
