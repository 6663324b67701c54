package com.dordavio.quicksimplegallery.pool;

/**
 * An object an ObjectPool hands out again after it is freed.
 */
public interface PoolObject {
    /**
     * Called each time the pool hands the object out.
     */
    void initializePoolObject();

    /**
     * Called each time the object goes back to the pool.
     */
    void finalizePoolObject();
}
