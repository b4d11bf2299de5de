/*
 * Listener with two no-argument methods, onLoadStarted and onFinish.
 */
package app.db.option;

public interface RefreshListener {

    void onLoadStarted();

    void onFinish();

}
