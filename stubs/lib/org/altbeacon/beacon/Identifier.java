// Stand-in for AltBeacon's Identifier (android-beacon-library is not served here); written for this project from
// its callers, not the real library. One beacon identifier (UUID, major, minor ...) kept as its text.
package org.altbeacon.beacon;

public class Identifier {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value.toLowerCase());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && value.equals(((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
