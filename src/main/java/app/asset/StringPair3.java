/*
 * Holds two strings that are set through a constructor and read through getters. The no-argument
 * constructor starts both as empty strings rather than null.
 */
package app.asset;

public class StringPair3 {

    public StringPair3() {
        this.first = "";
        this.second = "";
    }

    public String getFirst() {
        return first;
    }

    private String first;
    private String second;

    public String getSecond() {
        return second;
    }

    public StringPair3(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
