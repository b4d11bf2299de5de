/*
 * Interface declaring show and hide; StateForwarder implements it by delegation.
 */
package app.db.option;

public interface StateListener {
    void show();

    void hide();
}
