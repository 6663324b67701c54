/*
 * Builds a fresh PoolObject whenever an ObjectPool has no freed one to hand out.
 */
package com.dordavio.quicksimplegallery.pool;

public interface PoolObjectFactory {
    PoolObject createPoolObject();
}
