/*
 * Immutable pair of two strings, set once in the constructor and read back through getters; either
 * may be null.
 */
package app.model;

public final class BarcodeResult {

    private final String first;
    private final String second;

    public BarcodeResult(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
