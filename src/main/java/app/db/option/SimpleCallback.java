/*
 * Single-method callback whose onEvent takes no arguments and returns nothing.
 */
package app.db.option;

public interface SimpleCallback {
    void onEvent();
}
