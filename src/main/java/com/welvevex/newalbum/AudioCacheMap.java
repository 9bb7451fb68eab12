/*
 * In-memory table of cache records keyed by source URI, held in a ConcurrentHashMap so the loader,
 * saver and updater threads can fill and read it. Setters that may create a record go through
 * obtain. Lookups go through find and answer defaults for unknown or null keys: an empty item,
 * NONE, or an empty path. mergeFrom folds another map's records in and deletes local files that
 * the new records no longer use.
 */
package com.welvevex.newalbum;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by source URI. Status changes are reported to
 * statusListener, and files the map deletes are reported to deleteCallback.
 */
public class AudioCacheMap
{
   public interface DeleteCallback
   {
      void onDelete(String fileKey, String filePath, boolean success);
   }

   /**
    * A single shared instance, so anything stored in it is seen by every holder.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * Read by AudioCacheSaver and filled by AudioCacheLoader on their worker threads.
    */
   final Map<String, CacheItem> items = new ConcurrentHashMap<>();

   DeleteCallback deleteCallback;
   StatusListener statusListener;

   public AudioCacheMap(DeleteCallback deleteCallback)
   {
      this.deleteCallback = deleteCallback;
   }

   private CacheItem find(String key)
   {
      // ConcurrentHashMap rejects null keys, so a null key is answered as untracked instead of
      // throwing.
      return key != null ? items.get(key) : null;
   }

   /**
    * Creates and stores an empty record for an unknown key, so the setters that use it add
    * records; a null key reaches items.get and throws NullPointerException.
    */
   private CacheItem obtain(String key)
   {
      CacheItem item = items.get(key);
      if (item == null)
      {
         item = new CacheItem();
         item.fileName = key;
         items.put(key, item);
      }

      return item;
   }

   /**
    * The other map's entries replace these, except that an entry with a cached file is not
    * replaced by one without. A cached file of a replaced entry that the new entry does not use
    * is deleted.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
      {
         String key = entry.getKey();
         CacheItem item = entry.getValue();
         CacheItem replaced = items.get(key);

         if (replaced != null && replaced.saved && !item.saved)
            continue;

         items.put(key, item);

         // The old file is deleted only after the new record is stored. This happens only when the
         // old record was saved, had a non-empty path and the new record names a different path. A
         // file that no longer exists is skipped without calling the callback.
         if (replaced != null && replaced.saved && replaced.filePath.length() > 0 && !replaced.filePath.equals(item.filePath))
         {
            File file = new File(replaced.filePath);
            if (file.exists())
            {
               boolean success = file.delete();
               if (deleteCallback != null)
                  deleteCallback.onDelete(key, replaced.filePath, success);
            }
         }
      }
   }

   public boolean isTracked(String key)
   {
      return find(key) != null;
   }

   /**
    * True while the entry's local copy belongs to the cache (see setMerge).
    */
   public boolean isCached(String key)
   {
      CacheItem item = find(key);
      return item != null && item.saved;
   }

   public CacheItem getItem(String key)
   {
      CacheItem item = find(key);
      return item != null ? item : CacheItem.empty();
   }

   public CacheItem.CacheState getState(String key)
   {
      CacheItem item = find(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   public void setStatus(String key, CacheItem.CacheState status)
   {
      obtain(key).state = status;

      // The listener is told after the state is stored, so a listener that calls getState sees the
      // new status.
      if (statusListener != null)
         statusListener.onStatusChanged(key, status);
   }

   /**
    * Marks whether the entry's local copy belongs to the cache.
    */
   public void setMerge(String key, boolean merge)
   {
      obtain(key).saved = merge;
   }

   public void setItemValue(String key, int value)
   {
      // Unlike the other setters, this creates no record, so a value for an unknown key is
      // dropped.
      CacheItem item = find(key);
      if (item != null)
         item.value = value;
   }

   public String getFilePath(String key)
   {
      CacheItem item = find(key);
      return item != null ? item.filePath : "";
   }

   public void setFilePath(String key, String filePath)
   {
      obtain(key).filePath = filePath;
   }

   /**
    * A path in getDirectory named after the URI's file name, prefixed by the URI's hash so that
    * equal names from different URIs do not meet.
    */
   public String generateFilePath(String key)
   {
      String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
      return new File(getDirectory(), name).getAbsolutePath();
   }

   /**
    * The app's cache folder on external storage.
    */
   public String getDirectory()
   {
      return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welvevex.newalbum/cache/audio").getAbsolutePath();
   }
}
