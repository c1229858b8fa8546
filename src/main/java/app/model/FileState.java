/*
 * Enumerates a file's deployment states, looked up from backend state names through fromName.
 */
package app.model;

/**
 * Deployment state of a file on this device. The names are the backend's state names.
 */
public enum FileState {
    available,
    request_add,
    deploy_in_progress,
    deployed,
    rejected,
    request_remove,
    remove_in_progress,
    removed,
    unknown;

    /**
     * Unknown or missing names give unknown.
     */
    public static FileState fromName(String name) {
        // Matching is exact and case-sensitive: deployed gives deployed, while Deployed or null
        // gives unknown.
        for (FileState state : values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return unknown;
    }
}
