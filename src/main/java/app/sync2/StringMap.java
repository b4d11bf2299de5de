/*
 * Wraps a HashMap of string keys to string values, exposing only put, get and remove.
 */
package app.sync2;

import java.util.HashMap;

public class StringMap {
    private HashMap<String, String> map = new HashMap<>();

    public void put(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
