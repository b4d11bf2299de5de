/*
 * Accepts an AbstractSyncTask to run; ThreadPoolTaskExecutor implements it on a thread pool.
 */
package app.exec;

import task.AbstractSyncTask;

public interface TaskExecutor {

    void execute(AbstractSyncTask task);

}
