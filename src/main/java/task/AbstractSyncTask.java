/*
 * Base for sync steps: advance marks the task running and hands it to the TaskExecutor, while
 * subclasses supply the work in execute.
 */
package task;

import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;

public abstract class AbstractSyncTask implements Step {
     public RunnableExecutor executor;
     public TaskExecutor manager;
     /**
      * volatile so a flag change made on one thread is seen by others; cancel sets cancelled and
      * clears running, and reset clears both.
      */
     public volatile boolean running;
     public volatile boolean cancelled;

    public AbstractSyncTask(TaskExecutor manager, RunnableExecutor executor) {
        this.manager = manager;
        this.executor = executor;
    }

    @Override
    public void advance() {
        running = true;
        manager.execute(this);
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void reset() {
        running = false;
        cancelled = false;
    }

    public abstract void execute();
}
