package app.ui.repair.base;

import app.exec.RunnableExecutor;
import app.exec.TaskExecutor;

public abstract class BasePresenter {
    public TaskExecutor taskExecutor;
    public RunnableExecutor runnableExecutor;

    public BasePresenter(TaskExecutor taskExecutor, RunnableExecutor runnableExecutor) {
        this.taskExecutor = taskExecutor;
        this.runnableExecutor = runnableExecutor;

    }

}
