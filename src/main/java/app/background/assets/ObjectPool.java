package app.background.assets;

import app.background.editor.TouchEventFactory;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPool<T> {
    public final Factory<T> factory;
    public final int capacity;
    public final List<T> pool;

    public ObjectPool(Factory<T> factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        this.pool = new ArrayList<>(this.capacity);
    }

    /**
     * Reuses the last pooled object if one exists; otherwise creates a new one, which only works
     * when the factory is a TouchEventFactory.
     */
    public final T acquire() {
        return this.pool.size() == 0 ? (T) ((TouchEventFactory) this.factory).create() : this.pool
                .remove(this.pool.size() - 1);
    }

    public interface Factory<T> {

    }
}
