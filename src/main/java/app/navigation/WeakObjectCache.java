/*
 * Maps string keys to weakly held objects, with a shared instance from getInstance. get returns
 * null once the object has been collected, while its entry stays in the map until it is removed or
 * overwritten.
 */
package app.navigation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WeakObjectCache
{
    public Map<String, WeakReference<Object>> map = new HashMap<String, WeakReference<Object>>();
    public WeakObjectCache()
    {
        
    }
    private static final WeakObjectCache INSTANCE = new WeakObjectCache();
    public static WeakObjectCache getInstance()
    {
        return INSTANCE;
    }
    public void remove(String key)
    {
        WeakReference<Object> ref = map.get(key);
        if (ref == null)
            return;
        map.remove(key);
    }
    public Object get(String key)
    {
        WeakReference<Object> ref = map.get(key);
        return ref == null ? null : ref.get();
    }
    public void put(String key, Object target)
    {
        // Replaces any earlier entry for the key.
        map.put(key, new WeakReference<Object>(target));
    }
}
