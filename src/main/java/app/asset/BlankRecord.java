/*
 * Wraps a StringPair, with both strings empty by default or built from the given prefix and
 * suffix.
 */
package app.asset;

public class BlankRecord extends StringPair
{
    public BlankRecord() { super("", ""); }
    public BlankRecord(String prefix, String suffix) { super(prefix, suffix); }
}
