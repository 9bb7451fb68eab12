/*
 * Loads a saved cache file into memory. onHandleIntent reads the file with read and registers the
 * map with AudioCacheService unless the request was cancelled. It then replies with an outcome
 * string. read parses the JSON array that AudioCacheSaver.write produces, so both must use the
 * same keys.
 */
package com.welvevex.newalbum;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a fresh AudioCacheMap and registers it under that name. It
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras, so FILENAME and
 * MERGE_AND_DELETE go back to the caller.
 */
public class AudioCacheLoader extends CacheFileService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Starts as ERROR, so an IOException or JSONException, which only prints its trace, still
      // replies ERROR.
      String result = "ERROR";
      String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");

      try
      {
         AudioCacheMap cacheMap = read(this, filename);

         // A cancel seen after the read discards the parsed map without registering it.
         if (cancelled)
            result = "CANCELLED";
         else
         {
            AudioCacheService.registerCache(filename, cacheMap);
            result = "LOADED";
         }
      }
      catch (FileNotFoundException exception)
      {
         result = "FILE_NOT_FOUND";
      }
      catch (IOException | JSONException exception)
      {
         exception.printStackTrace();
      }

      reply(result, intent);
   }

   /**
    * Reads the app file filename as written by AudioCacheSaver.write into a new map.
    */
   static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream in = context.openFileInput(filename);
      try
      {
         // The whole file is read in 8192-byte chunks before parsing; a 20000-byte file takes
         // reads of 8192, 8192 and 3616 bytes.
         byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
      }
      finally
      {
         in.close();
      }

      // The loaded map has no delete callback, so merges into it delete files silently.
      AudioCacheMap cacheMap = new AudioCacheMap(null);
      JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
      for (int index = 0; index < entries.length(); index++)
      {
         JSONObject entry = entries.getJSONObject(index);
         CacheItem item = new CacheItem();
         item.fileName = entry.getString("key");
         item.filePath = entry.getString("path");
         // A state name that is not a CacheState constant makes valueOf throw
         // IllegalArgumentException.
         item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
         item.saved = entry.getBoolean("saved");
         item.value = entry.getInt("value");
         // A later entry with the same key replaces an earlier one.
         cacheMap.items.put(item.fileName, item);
      }

      return cacheMap;
   }
}
