// Stand-in for Firebase's HeartBeatInfoStorage (minified O1.j_2; one name for dispatch.Dispatcher too; AAR-only library): the heartbeat keys and the lookup and removal of a stored date.
package O1;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import R.b_2;
import R.d_2;

public final class j_2 {
    /** Number of stored dates. */
    public static final d_2 c = new d_2("fire-count");
    /** The date last stored. */
    public static final d_2 d = new d_2("last-used-date");

    /** The key of the set (named by its user agent) that holds date, or null. */
    public static d_2 d(b_2 preferences, String date) {
        for (Object item : preferences.a().entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(date)) {
                return (d_2) entry.getKey();
            }
        }
        return null;
    }

    /** Removes date from the set that holds it; a set left empty is removed. */
    public static void f(b_2 preferences, String date) {
        d_2 key = d(preferences, date);
        if (key == null) return;
        Set<Object> dates = new HashSet<>((Collection<?>) preferences.a().get(key));
        dates.remove(date);
        preferences.e(key, dates.isEmpty() ? null : dates);
    }
}
