package app.sync2;

/**
 * The pick-lists LookupTask loads for the asset form (floors, makes, models) and its result.
 */
public class AssetLookup {

    public enum LookupType {
        LOAD_FLOOR,
        LOAD_MAKE,
        LOAD_MODEL
    }

    public static class LookupResult {
        public String[] labels;
        public String[] values;
        public int selectedIndex;
        public boolean loaded;

        public LookupResult() {
            selectedIndex = 0;
            loaded = false;
        }
    }

    // the spinner a lookup fills (the type of LookupTask's picker field)
    public interface Picker {
    }
}
