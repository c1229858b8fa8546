/*
 * Plain holder of nine optional device fields with getters and setters. merge layers two instances
 * by copying only non-null fields, and validate tells whether anything is set at all.
 */
package app.types;

import app.core.SecurityCategory;
import app.core.SupportedInterfaces;

import app.model.DeviceProfile;
import app.model.OsType;

/**
 * Device information to send to the backend. A null field means "not set".
 */
public class DeviceInfos {

    private String name;
    private String model;
    private String manufacturer;
    private String osVersion;
    private DeviceProfile profile;
    private String pushToken;
    private SupportedInterfaces supportedInterfaces;
    private OsType osType;
    private SecurityCategory securityCategory;

    /**
     * The fields of update that are set, over the fields of base.
     */
    public static DeviceInfos merge(DeviceInfos base, DeviceInfos update) {
        // Always returns a new object, so neither argument is changed. Either argument may be
        // null; merge(null, null) gives an instance for which validate() is false.
        DeviceInfos merged = new DeviceInfos();
        if (base != null) {
            // base is copied first so that update, copied second, wins wherever both set a field.
            // Example: base with name A and model M plus update with name B give name B and model
            // M.
            merged.copyFrom(base);
        }
        if (update != null) {
            merged.copyFrom(update);
        }
        return merged;
    }

    /**
     * A null in other never overwrites a value, so a field cannot be cleared through merge. Values
     * are copied by reference, so the merged object shares the same SupportedInterfaces instance.
     */
    private void copyFrom(DeviceInfos other) {
        if (other.name != null) name = other.name;
        if (other.model != null) model = other.model;
        if (other.manufacturer != null) manufacturer = other.manufacturer;
        if (other.osVersion != null) osVersion = other.osVersion;
        if (other.profile != null) profile = other.profile;
        if (other.pushToken != null) pushToken = other.pushToken;
        if (other.supportedInterfaces != null) supportedInterfaces = other.supportedInterfaces;
        if (other.osType != null) osType = other.osType;
        if (other.securityCategory != null) securityCategory = other.securityCategory;
    }

    /**
     * True when at least one field is set.
     */
    public boolean validate() {
        // Checks presence only; the content of each value is not examined.
        return name != null || model != null || manufacturer != null || osVersion != null || profile != null
                || pushToken != null || supportedInterfaces != null || osType != null || securityCategory != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public DeviceProfile getProfile() {
        return profile;
    }

    public void setProfile(DeviceProfile profile) {
        this.profile = profile;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public SupportedInterfaces getSupportedInterfaces() {
        return supportedInterfaces;
    }

    public void setSupportedInterfaces(SupportedInterfaces supportedInterfaces) {
        this.supportedInterfaces = supportedInterfaces;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    public SecurityCategory getSecurityCategory() {
        return securityCategory;
    }

    public void setSecurityCategory(SecurityCategory securityCategory) {
        this.securityCategory = securityCategory;
    }
}
