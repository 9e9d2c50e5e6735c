// Stand-in for kotlin.collections.CollectionsKt (minified b2.g_2): P = toSet, handed on to kotlin-stdlib.
package b2;

import java.util.Set;

public final class g_2 {
    private g_2() {}

    public static Set P(Iterable items) {
        return kotlin.collections.CollectionsKt.toSet(items);
    }
}
