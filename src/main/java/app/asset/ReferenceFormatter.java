package app.asset;

/**
 * A reference id made of a one-letter kind prefix and a record id (e.g. "S" + asset id).
 */
public class ReferenceFormatter {

    public String format(String prefix, String id) {
        return prefix + id.trim();
    }
}
