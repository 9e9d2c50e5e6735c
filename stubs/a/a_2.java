// Stand-in for Firebase's DataStore helper (minified a.a_2; AAR-only library): j = getOrDefault.
package a;

import R.b_2;
import R.d_2;

public final class a_2 {
    private a_2() {
    }

    /** The value stored under key, or defaultValue when there is none. */
    public static Object j(b_2 preferences, d_2 key, Object defaultValue) {
        Object value = preferences.a().get(key);
        return value == null ? defaultValue : value;
    }
}
