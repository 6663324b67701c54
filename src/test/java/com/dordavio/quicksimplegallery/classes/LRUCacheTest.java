package com.dordavio.quicksimplegallery.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordavio.quicksimplegallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LRUCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndAppResourcesResolve() {
        LRUCache<String, String> cache = new LRUCache<>(2);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.get("a");
        cache.put("c", "3");
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
        assertEquals("3", cache.getNewestValue());

        assertEquals("Quick Simple Gallery", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
