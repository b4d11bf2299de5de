/*
 * Callback with two no-argument methods, onFirst and onSecond.
 */
package app.db.option;

public interface TwoStepCallback {

    void onFirst();

    void onSecond();

}
