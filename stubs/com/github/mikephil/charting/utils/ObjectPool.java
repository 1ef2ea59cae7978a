// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

/** Keeps up to a fixed number of recycled objects; new ones come from the prototype. */
public class ObjectPool<T extends ObjectPool.Poolable> {

    private final int capacity;
    private final T prototype;
    private final List<T> free = new ArrayList<>();

    private ObjectPool(int capacity, T prototype) {
        this.capacity = capacity;
        this.prototype = prototype;
    }

    public static synchronized ObjectPool create(int withCapacity, Poolable object) {
        return new ObjectPool<>(withCapacity, object);
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        return free.isEmpty() ? (T) prototype.instantiate() : free.remove(free.size() - 1);
    }

    public synchronized void recycle(T object) {
        // Objects beyond capacity and repeats are silently dropped here; the library grows the
        // pool when it is full and throws on a repeated recycle.
        if (free.size() < capacity && !free.contains(object)) free.add(object);
    }

    public static abstract class Poolable {
        protected abstract Poolable instantiate();
    }
}
