/*
 * Saves a registered cache map. onHandleIntent enters the foreground with the cache notification
 * and looks the map up in AudioCacheService by FILENAME. Unless cancelled, it writes the map with
 * write, then replies and leaves the foreground. write's JSON keys are the ones
 * AudioCacheLoader.read parses, and AudioCacheUpdater reuses both write and buildNotification.
 */
package com.welvevex.newalbum;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name. It is started
 * with startForegroundService, so it goes into the foreground at once. It broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends CacheFileService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Comes before any work, because a service started with startForegroundService must enter
      // the foreground promptly.
      startForeground(R.id.audio_cache_notification, buildNotification(this));

      String result = "ERROR";
      String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

      // A filename with no registered map skips the write and replies ERROR.
      if (cacheMap != null)
      {
         if (cancelled)
            result = "CANCELLED";
         else
            try
            {
               write(this, filename, cacheMap);
               result = "SAVED";
            }
            catch (IOException | JSONException exception)
            {
               exception.printStackTrace();
            }
      }

      reply(result, intent);

      // The true argument also removes the notification.
      stopForeground(true);
   }

   /**
    * The notification shown while a cache file is written, on the channel AudioCacheService
    * creates.
    */
   static android.app.Notification buildNotification(Context context)
   {
      return new NotificationCompat.Builder(context, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setCategory("service")
         .setShowWhen(false)
         .build();
   }

   /**
    * Writes every entry of cacheMap as JSON to the app file filename.
    */
   static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException
   {
      JSONArray entries = new JSONArray();
      // The concurrent map's values are iterated in the map's own order, and records added during
      // the write may or may not be included.
      for (CacheItem item : cacheMap.items.values())
      {
         JSONObject entry = new JSONObject();
         entry.put("key", item.fileName);
         entry.put("path", item.filePath);
         entry.put("state", item.state.name());
         entry.put("saved", item.saved);
         entry.put("value", item.value);
         entries.put(entry);
      }

      // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try
      {
         out.write(entries.toString().getBytes("UTF-8"));
      }
      finally
      {
         out.close();
      }
   }
}
