/*
 * Runs AbstractSyncTask objects on a thread pool reached through the lazily created getInstance
 * singleton. Each submitted task has execute called and then reset, in that order, on one worker
 * thread.
 */
package app.exec.impl;

import app.exec.TaskExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import task.AbstractSyncTask;

public class ThreadPoolTaskExecutor implements TaskExecutor {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_SECONDS = 240;
    /**
     * The queue is unbounded, so tasks submitted while the three core threads are busy wait here
     * instead of being rejected.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_SECONDS, KEEP_ALIVE_UNIT, workQueue);
    private static volatile ThreadPoolTaskExecutor instance;


    private ThreadPoolTaskExecutor() {

    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new ThreadPoolTaskExecutor();
        }
        return instance;
    }

    @Override
    public void execute(final AbstractSyncTask task) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                task.execute();
                // reset runs only if execute returns normally; an exception from execute skips it
                // and is captured by the Future that submit returns rather than printed.
                task.reset();
            }
        });
    }

}
