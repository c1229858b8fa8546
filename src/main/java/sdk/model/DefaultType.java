/*
 * MOBILE_APP_DEFAULT or LC_PROJECT_DEFAULT.
 */
package sdk.model;

/**
 * The two kinds of default card: one for the mobile app, one per LC project.
 */
public enum DefaultType {
    MOBILE_APP_DEFAULT,
    LC_PROJECT_DEFAULT
}
