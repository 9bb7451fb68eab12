/*
 * Single-method callback that receives a key together with the cache state just assigned to it.
 */
package com.welvevex.newalbum;

/**
 * Told of every status an AudioCacheMap sets for a key.
 */
public interface StatusListener
{
   void onStatusChanged(String key, CacheItem.CacheState status);
}
