package app.ui.repair.base;

public interface PresenterLifecycle {
    void start();

    void destroy();

    void onMessage(String message);

    void resume();

    void stop();
}
