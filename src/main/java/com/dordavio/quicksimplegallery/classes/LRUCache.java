package com.dordavio.quicksimplegallery.classes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    static final long serialVersionUID = 42L;

    protected int mCapacity; // Maximum number of items in the cache.

    //--------------------------------------
    // LRUCache : Construct the LRUCache
    //--------------------------------------

    public LRUCache(int capacity) {

        // With accessOrder true, get() moves an entry to the end. The capacity+1 size and a load
        // factor above 1 leave room for one extra entry before eviction, so the table need not
        // grow first.
        super(capacity + 1, 1.1f, true); // Pass 'true' for accessOrder.

        this.mCapacity = capacity;
    }

    //--------------------------------------
    // getCapacity : Return current capacity
    //--------------------------------------

    public int getCapacity() {

        return mCapacity;
    }

    /**
     * The last entry in iteration is the most recently accessed or inserted one. This walks the
     * whole map and returns null when it is empty.
     */
    public V getNewestValue() {
        Map.Entry<K, V> lastItem = null;
        Iterator<Map.Entry<K, V>> iter = entrySet().iterator();
        while(iter.hasNext()) {
            lastItem = iter.next();
        }
        if (lastItem != null)
            return lastItem.getValue();
        else
            return null;
    }

    //--------------------------------------
    // removeEldestEntry : When an item is added, remove the last entry if we're over capacity
    //--------------------------------------
     protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Called after each put; returning true drops the least recently used entry. With capacity
        // 3, the fourth distinct key evicts the eldest.
        return size() > mCapacity;
    }

    //--------------------------------------
    // setCapacity : Set the capacity
    //
    // NOTE: We aren't handling the case of resizing smaller.
    // If we made the cache smaller, we would have to remove
    // items until we hit the new capacity.
    //--------------------------------------

    public void setCapacity(int capacity) {

        this.mCapacity = capacity;
    }
}
