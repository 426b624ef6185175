/*
 * Checks that ObjectPool hands back an object placed in its free list before making another, and
 * that once the list is empty it builds a fresh TouchEvent through the factory.
 */
package app.background.assets;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import app.background.editor.TouchEventFactory;
import app.background.screen.TouchEvent;

import org.junit.Test;

public class ObjectPoolTest {
    @Test
    public void reusesAFreedObjectAndCreatesOneWhenEmpty() {
        ObjectPool<TouchEvent> pool = new ObjectPool<>(new TouchEventFactory(), 2);
        TouchEvent first = pool.acquire();
        pool.pool.add(first);
        assertSame(first, pool.acquire());
        assertNotSame(first, pool.acquire());
    }
}
