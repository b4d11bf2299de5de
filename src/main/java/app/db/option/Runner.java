/*
 * Single-method interface whose onRun takes no arguments and returns nothing.
 */
package app.db.option;

public interface Runner {
    void onRun();
}
