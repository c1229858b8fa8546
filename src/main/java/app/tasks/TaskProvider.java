/*
 * Contract for obtaining a Play services Task, with an option to force a refresh.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

public interface TaskProvider {
    Task getTask();
    Task getTaskWithOptions(boolean forceRefresh);
}
