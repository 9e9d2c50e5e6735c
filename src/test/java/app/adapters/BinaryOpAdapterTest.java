package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import contexts.Combined;
import contexts.Context2;
import contexts.Element;
import contexts.Found;
import contexts.Key;
import coroutines.Marker;

public class BinaryOpAdapterTest {
    /**
     * Gives each element a readable name for the string assertions; taking the key as a parameter
     * lets two elements share one key, as A2 does.
     */
    private static Element element(Key key, String name) {
        return new Element(key) {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    /**
     * Each anonymous Key is its own instance, so A and B never replace each other.
     */
    private final Element a = element(new Key() { }, "A");
    private final Element b = element(new Key() { }, "B");
    private final Found interceptor = new Found() {
        @Override
        public String toString() {
            return "I";
        }
    };

    @Test
    public void kind9KeepsTheInterceptorOutermost() {
        BinaryOpAdapter plus = new BinaryOpAdapter(9);
        Combined twoAndInterceptor = (Combined) plus.invoke(new Combined(interceptor, a), b);
        assertSame(interceptor, twoAndInterceptor.getElement());
        Combined inner = (Combined) twoAndInterceptor.getLeft();
        assertSame(b, inner.getElement());
        assertSame(a, inner.getLeft());

        Combined withInterceptorOnly = (Combined) plus.invoke(interceptor, b);
        assertSame(interceptor, withInterceptorOnly.getElement());
        assertSame(b, withInterceptorOnly.getLeft());

        // Without an interceptor, B simply wraps A.
        Combined noInterceptor = (Combined) plus.invoke(a, b);
        assertSame(b, noInterceptor.getElement());
        assertSame(a, noInterceptor.getLeft());

        // An element replacing the only one of its key comes back by itself.
        Element a2 = element(a.getKey(), "A2");
        assertSame(a2, plus.invoke(a, a2));
    }

    @Test
    public void kinds8And9JoinElementsInFoldOrder() {
        Context2 context = a.plus(interceptor).plus(b);
        assertEquals("[A, B, I]", context.toString());
        // An empty accumulator yields the element's name alone; a non-empty one is joined with ",
        // ".
        assertEquals("A", new BinaryOpAdapter(8).invoke("", a));
        assertEquals("A, B", new BinaryOpAdapter(8).invoke("A", b));
    }

    @Test
    public void kinds13To15CountAndFindMarkers() {
        Marker m1 = new Marker(new Key() { });
        Marker m2 = new Marker(new Key() { });
        // Four elements, with m2 outermost and A innermost.
        Context2 context = new Combined(m2, new Combined(b, new Combined(m1, a)));

        // Kind 13 counts every element, markers or not: 4.
        assertEquals(4, context.fold(0, new BinaryOpAdapter(13)));

        // Kind 14: a first Marker replaces the 0, a second one makes 2; other elements change nothing.
        assertEquals(2, context.fold(0, new BinaryOpAdapter(14)));
        // With one marker, the fold returns the marker itself rather than a count.
        assertSame(m1, new Combined(m1, a).fold(0, new BinaryOpAdapter(14)));
        assertEquals(0, a.fold(0, new BinaryOpAdapter(14)));

        // Kind 15: the first Marker is kept.
        assertSame(m1, context.fold(null, new BinaryOpAdapter(15)));
        // With no marker present, the null start value comes back unchanged.
        assertNull(new Combined(b, a).fold(null, new BinaryOpAdapter(15)));
    }
}
