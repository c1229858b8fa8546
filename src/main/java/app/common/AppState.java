/*
 * Holds a process-wide flag that says whether the app is in the background, read and written
 * through static methods.
 */
package app.common;

/**
 * Process-wide state of the app: whether any screen is in the foreground.
 */
public class AppState
{
    private static final AppState instance = new AppState();

    /**
     * Starts as true, meaning background, until setInBackground is first called.
     */
    private static volatile boolean inBackground = true;

    private AppState() {
    }

    public static AppState getInstance() {
        return instance;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static void setInBackground(Boolean background) {
        // null counts as false, so setInBackground(null) marks the app as in the foreground.
        inBackground = Boolean.TRUE.equals(background);
    }
}
