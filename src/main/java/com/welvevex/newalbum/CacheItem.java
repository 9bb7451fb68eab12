/*
 * Plain mutable record for one cached track: its key, local path, progress state and whether the
 * copy is kept. empty() gives a fresh entry with empty strings and state NONE.
 */
package com.welvevex.newalbum;

/**
 * One entry of an AudioCacheMap. fileName is the key the entry is stored under (the source URI),
 * filePath the local copy, and saved tells that the local copy belongs to the cache.
 */
public class CacheItem
{
   public enum CacheState
   {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
   }

   public String fileName = "";
   public String filePath = "";
   public CacheState state = CacheState.NONE;
   public boolean saved;
   public int value;

   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
