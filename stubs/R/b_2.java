// Stand-in for androidx.datastore.preferences.core.MutablePreferences (minified R.b_2; AAR-only library): a map of preference keys to values; a() is a live read-only view, d and e set a value (null removes it).
package R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class b_2 {
    private final Map<d_2, Object> values = new LinkedHashMap<>();

    /** asMap (raw, as its callers take it). */
    @SuppressWarnings("rawtypes")
    public Map a() {
        return Collections.unmodifiableMap(values);
    }

    /** set. */
    public void d(d_2 key, Object value) {
        e(key, value);
    }

    /** setUnchecked: a set is stored as a read-only copy, so later changes to the caller's set do not reach it. */
    public void e(d_2 key, Object value) {
        if (value == null) {
            values.remove(key);
        } else if (value instanceof Set) {
            values.put(key, Collections.unmodifiableSet(new LinkedHashSet<>((Set<?>) value)));
        } else {
            values.put(key, value);
        }
    }
}
