// Stand-in for an immutable ordered collection of library code (short name; AAR-only): fixed elements in order, read-only.
package collection;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class OrderedCollection extends AbstractCollection<Object> {
    private final Object[] elements;

    public OrderedCollection(Object... elements) {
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
