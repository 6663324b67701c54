/*
 * Gives ObjectPool new BitmapOptionsPoolObject instances when it has no freed one to reuse.
 */
package com.dordavio.quicksimplegallery.pool;

public class BitmapOptionsPoolObjectFactory implements PoolObjectFactory {
    @Override
    public PoolObject createPoolObject() {
        return new BitmapOptionsPoolObject();
    }
}
