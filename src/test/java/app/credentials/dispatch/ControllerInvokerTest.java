/*
 * Exercises ControllerInvoker case 2, which stores date strings in per-agent sets inside
 * preferences, keyed by u0.f_2.x(userAgent). The first test overfills the sets and checks which
 * dates survive, plus the values under j_2.c and j_2.d. The second test checks that a repeated
 * date is counted once and that storing it for another agent moves it there.
 */
package app.credentials.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import O1.j_2;
import R.b_2;

public class ControllerInvokerTest {
    private final b_2 preferences = new b_2();

    /** Case 2 stores date under the set of userAgent. */
    private void store(String date, String userAgent) {
        // The first argument is null, and the key passed is the one dates() later reads.
        new ControllerInvoker(null, date, userAgent, u0.f_2.x(userAgent), 2).invoke(preferences);
    }

    private Set<?> dates(String userAgent) {
        return (Set<?>) preferences.a().get(u0.f_2.x(userAgent));
    }

    @Test
    public void case2KeepsFewerThan30DatesDroppingTheSmallest() {
        // Forty-one distinct dates go in and 29 must remain, so 12 are dropped: 2024-01-01 and
        // 2024-02-01 through 2024-02-11.
        store("2024-01-01", "old-agent");
        for (int day = 1; day <= 40; day++) {
            // Day 40 formats as "2024-02-40", which is not a real date. It is still the largest
            // string, and the test expects it under j_2.d.
            store(String.format("2024-02-%02d", day), "agent");
        }
        assertEquals(29L, preferences.a().get(j_2.c));
        // The old agent's set is expected to be left empty, not removed.
        assertTrue(dates("old-agent").isEmpty());
        assertEquals(29, dates("agent").size());
        assertFalse(dates("agent").contains("2024-02-11"));
        assertTrue(dates("agent").contains("2024-02-12"));
        assertEquals("2024-02-40", preferences.a().get(j_2.d));
    }

    @Test
    public void case2MovesTheCurrentDateToAnotherAgent() {
        store("2024-03-01", "a");
        store("2024-03-01", "a");
        assertEquals(1L, preferences.a().get(j_2.c));
        store("2024-03-01", "b");
        // Once its only date moves to "b", the set for "a" is expected to be gone (null), not
        // empty.
        assertEquals(null, dates("a"));
        assertEquals(Set.of("2024-03-01"), dates("b"));
        assertEquals(1L, preferences.a().get(j_2.c));
    }
}
