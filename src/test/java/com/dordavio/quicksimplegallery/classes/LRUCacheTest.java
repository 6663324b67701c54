/*
 * Checks that an LRUCache of capacity 2 evicts the entry used least recently, not the one inserted
 * first. It also checks that getNewestValue returns the value put last.
 */
package com.dordavio.quicksimplegallery.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LRUCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntry() {
        LRUCache<String, String> cache = new LRUCache<>(2);
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading "a" makes "b" the least recently used entry, so putting "c" evicts "b".
        cache.get("a");
        cache.put("c", "3");
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
        assertEquals("3", cache.getNewestValue());
    }
}
