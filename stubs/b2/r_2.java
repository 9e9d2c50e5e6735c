// Stand-in for kotlin.collections.EmptySet (minified b2.r_2): d = the empty set, from kotlin-stdlib.
package b2;

import java.util.Set;

public final class r_2 {
    private r_2() {}

    public static final Set d = kotlin.collections.SetsKt.emptySet();
}
