/*
 * Interface with two no-argument methods, show and hide; StateForwarder calls both.
 */
package app.db.option;

public interface StateHandler {
    void show();

    void hide();
}
