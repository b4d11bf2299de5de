/*
 * Lazily created singleton that runs each submitted Runnable on Android's main thread by posting
 * it to a Handler bound to the main Looper; execute returns without waiting.
 */
package handler;

import android.os.Handler;
import android.os.Looper;

import app.exec.RunnableExecutor;

public class MainThreadExecutor implements RunnableExecutor {
    private static RunnableExecutor instance;
    private Handler mainHandler;

    private MainThreadExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static RunnableExecutor getInstance() {
        if (instance == null) instance = new MainThreadExecutor();
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        mainHandler.post(task);
    }
}
