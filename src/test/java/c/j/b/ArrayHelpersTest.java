package c.j.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ArrayHelpersTest {
    /** A collection whose size() differs from what its iterator yields, as a concurrent one may. */
    static Collection<Object> reporting(int size, Object... items) {
        return new Collection<>(size, Arrays.asList(items));
    }

    static final class Collection<T> extends AbstractCollection<T> {
        final int size;
        final List<T> items;

        Collection(int size, List<T> items) {
            this.size = size;
            this.items = items;
        }

        @Override
        public Iterator<T> iterator() {
            return items.iterator();
        }

        @Override
        public int size() {
            return size;
        }
    }

    @Test
    public void copiesIntoANewArrayGrowingOrTrimmingToWhatTheIteratorYields() {
        assertArrayEquals(new Object[]{"a", "b"}, a_2.a(Arrays.asList("a", "b")));
        assertArrayEquals(new Object[]{1, 2, 3}, a_2.a(reporting(2, 1, 2, 3)));
        assertArrayEquals(new Object[]{1, 2}, a_2.a(reporting(5, 1, 2)));
        assertSame(a_2.a, a_2.a(Collections.emptyList()));
        assertSame(a_2.a, a_2.a(reporting(3)));
    }

    @Test
    public void reusesTheCallersArrayWhenItFits() {
        Object[] target = new String[]{"x", "y", "z"};
        Object[] result = a_2.a(Arrays.asList("a", "b"), target);
        assertSame(target, result);
        assertArrayEquals(new Object[]{"a", "b", null}, result);

        Object[] small = new String[1];
        Object[] grown = a_2.a(Arrays.asList("a", "b"), small);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new Object[]{"a", "b"}, grown);

        Object[] trimmed = a_2.a(reporting(4, "a"), new String[0]);
        assertEquals(String[].class, trimmed.getClass());
        assertArrayEquals(new Object[]{"a"}, trimmed);

        Object[] empty = new String[]{"x"};
        assertSame(empty, a_2.a(Collections.emptyList(), empty));
        assertNull(empty[0]);
    }

    @Test(expected = NullPointerException.class)
    public void rejectsANullArray() {
        a_2.a(Arrays.asList("a"), null);
    }
}
