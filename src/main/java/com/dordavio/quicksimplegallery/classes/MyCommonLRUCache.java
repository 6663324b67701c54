/*
 * Fixes LRUCache for the app's caches; the constructor only passes the capacity on, and the class
 * adds no behaviour.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * An LRUCache of at most capacity entries; getNewestValue gives the most recently put or read one.
 */
public class MyCommonLRUCache<K, V> extends LRUCache<K, V> {

    static final long serialVersionUID = 42L;

    public MyCommonLRUCache(int capacity) {
        super(capacity);
    }
}
