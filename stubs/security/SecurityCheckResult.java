// Stand-in for an immutable collection of library code (short name; AAR-only): fixed findings in order, read-only.
package security;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class SecurityCheckResult extends AbstractCollection<Object> {
    private final Object[] elements;

    public SecurityCheckResult(Object... elements) {
        this.elements = elements.clone();
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(elements).iterator();
    }

    @Override
    public int size() {
        return elements.length;
    }
}
