/*
 * Checks two things in CacheManager: its size limit, which evicts the oldest entries, and reset,
 * after which an existing instance stops reading and writing while a new instance sees the files
 * on disk.
 */
package com.nornera.android.core.communication.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void sizeLimitDropsOldestEntriesAndResetDisablesOldInstance() throws Exception {
    // The singleton keeps the cache directory of the first context: start with this test's one.
    CacheManager.reset();
    CacheManager cache = CacheManager.getInstance(context);
    // Three 600-byte entries make 1800 bytes, above the 1500 limit; dropping the oldest, a, leaves
    // 1200.
    cache.setSizeLimit(1500);
    cache.put("a", new byte[600]);
    // The pauses keep the three entries apart in time so their age order is clear.
    Thread.sleep(20);
    cache.put("b", new byte[600]);
    Thread.sleep(20);
    cache.put("c", new byte[600]);
    // Waits for the cache's pending work before checking.
    CacheManager.waitForCacheThreads(context);
    assertFalse(cache.isCached("a"));
    assertArrayEquals(new byte[600], cache.get("c"));

    CacheManager.reset();
    // The old instance misses and skips writes; a new one reads what is on disk.
    assertNull(cache.get("c"));
    cache.put("d", new byte[1]);
    CacheManager fresh = CacheManager.getInstance(context);
    assertTrue(fresh.isCached("c"));
    assertFalse(fresh.isCached("d"));
  }
}
