package app.tasks;

import tasks.PushTask;

/**
 * getTaskWithOptions adds a flag that lets the caller force a refresh.
 */
public interface TaskProvider {
    PushTask getTask();
    PushTask getTaskWithOptions(boolean forceRefresh);
}
