/*
 * Hands objects out and takes them back through a last-in first-out free list under the pool's own
 * lock. newObject pops a freed object or calls the factory, and initializes it either way;
 * freeObject finalizes every non-null object, kept or not, before deciding whether to keep it.
 */
package com.dordavio.quicksimplegallery.pool;

import java.util.ArrayList;

/**
 * A bounded free list. newObject reuses a freed object or asks the factory for a new one; freed
 * objects beyond maxFreeObjects are left to the garbage collector. Safe to use from several
 * threads.
 */
public class ObjectPool {
    private final PoolObjectFactory mFactory;
    private final int mMaxFreeObjects;
    private final ArrayList<PoolObject> mFreeObjects;

    public ObjectPool(PoolObjectFactory factory, int maxFreeObjects) {
        mFactory = factory;
        mMaxFreeObjects = maxFreeObjects;
        mFreeObjects = new ArrayList<>(maxFreeObjects);
    }

    public synchronized PoolObject newObject() {
        int size = mFreeObjects.size();
        PoolObject object = size > 0 ? mFreeObjects.remove(size - 1) : mFactory.createPoolObject();
        object.initializePoolObject();
        return object;
    }

    public synchronized void freeObject(PoolObject object) {
        if (object == null)
            return;
        object.finalizePoolObject();
        // With maxFreeObjects 0 no object is ever kept.
        if (mFreeObjects.size() < mMaxFreeObjects)
            mFreeObjects.add(object);
    }
}
