/*
 * Declares a single method that accepts a Runnable task for an implementation to run.
 */
package app.exec;

public interface RunnableExecutor {

    void execute(Runnable task);

}
