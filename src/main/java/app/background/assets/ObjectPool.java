package app.background.assets;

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
     * Reuses the last pooled object if one exists; otherwise the factory creates a new one.
     */
    public final T acquire() {
        return this.pool.size() == 0 ? this.factory.create() : this.pool
                .remove(this.pool.size() - 1);
    }

    public interface Factory<T> {
        T create();
    }
}
