/*
 * Holds three fixed integer constants named as drawable resource identifiers.
 */
package app.resource;

public abstract class ResourceIds {
    public static final int firstDrawableId = 2131230933;
    public static final int secondDrawableId = 2131231226;
    public static final int thirdDrawableId = 2131231354;
}
