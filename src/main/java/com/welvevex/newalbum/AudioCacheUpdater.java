/*
 * Updates one record of a cache file that may not be in memory. It uses the map registered in
 * AudioCacheService, else reads the file through AudioCacheLoader.read, else starts an empty map.
 * It then sets the record's path, saved flag and DOWNLOADED status, and writes the whole map back
 * with AudioCacheSaver.write. It runs in the foreground under the saver's notification.
 */
package com.welvevex.newalbum;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file: SET_DOWNLOADED marks KEY as downloaded at PATH
 * in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map) and
 * saves that file. It is started with startForegroundService and broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends CacheFileService
{
   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));

      String result = "ERROR";
      String filename = intent.getStringExtra("com.welvevex.newalbum.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.welvevex.newalbum.extra.KEY");
      String path = intent.getStringExtra("com.welvevex.newalbum.extra.PATH");

      // Any other action, an empty filename, or a missing key or path skips the update and replies
      // ERROR.
      if ("com.welvevex.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
          filename != null && filename.length() > 0 && key != null && path != null)
      {
         try
         {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
               try
               {
                  cacheMap = AudioCacheLoader.read(this, filename);
               }
               catch (FileNotFoundException exception)
               {
                  cacheMap = new AudioCacheMap(null);
               }

            if (cancelled)
               result = "CANCELLED";
            else
            {
               cacheMap.setFilePath(key, path);
               cacheMap.setMerge(key, true);
               // The status is set last, so a listener on a registered map sees the path and saved
               // flag already in place.
               cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

               AudioCacheSaver.write(this, filename, cacheMap);
               result = "SAVED";
            }
         }
         catch (IOException | JSONException exception)
         {
            exception.printStackTrace();
         }
      }

      reply(result, intent);

      stopForeground(true);
   }
}
