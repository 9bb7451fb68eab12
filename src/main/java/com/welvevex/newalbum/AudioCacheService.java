/*
 * Keeps a per-file audio cache map current and drives the background services that load it, save
 * it and fill it with downloads, turning their local broadcasts into its own. Start commands and
 * the bound AudioCacheApi methods both act on the cacheMap field. A static registry maps cache
 * file names to maps, since the loader and saver intents carry only a file name. Each status
 * change stamps lastModifiedTime and a successful save sets lastSavedTime, so saves run only when
 * needed. Each started download raises a counter and puts the service in the foreground; replies
 * for tracked downloads lower it, and at zero the service saves if modified and leaves the
 * foreground.
 */
package com.welvevex.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four receivers are created and registered in onCreate and unregistered in onDestroy, all on
 * the process-local broadcast manager, so only broadcasts sent through that manager in this
 * process reach them.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
   /**
    * Set in onCreate; every broadcast the service sends and every receiver it registers goes
    * through it.
    */
   LocalBroadcastManager broadcastManager;

   private NotificationManager notificationManager;
   /**
    * Built lazily by getNotificationBuilder and then reused, so progress updates change only the
    * text and bar of the one download notification.
    */
   private NotificationCompat.Builder notificationBuilder;
   /**
    * URIs with a download in flight; kept null rather than empty when there are none, and
    * isDownloading treats null as empty.
    */
   private Set<String> pendingDownloads;
   /**
    * Started downloads not yet answered; clamped to zero on the way down, and reaching zero ends
    * the foreground state.
    */
   private int activeDownloadCount;

   /**
    * Each receiver field is non-null only while its receiver is registered; onDestroy nulls it
    * right after unregistering.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Wall-clock time of the last status change or accepted load; hasUnsavedChanges compares it
    * with lastSavedTime.
    */
   private long lastModifiedTime;
   private long lastSavedTime;
   /**
    * Taken when a save starts and copied into lastSavedTime when that save reports success.
    */
   private long savingStartTime;
   /**
    * Name of the cache file being saved, or empty; startSaver drops a second save of the same name
    * until the saver replies saved, cancelled or error.
    */
   private String savingFile;
   /**
    * Name of the cache file being loaded, or empty; loadFile drops a second load of the same name
    * until the loader replies.
    */
   private String loadingFile;

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // The action string selects the work; the START and SET_ITEM branches are empty, so those
      // commands only get the service created if it is not running.
      String action = intent.getAction();

      if (action.equals("com.welvevex.newalbum.AudioCache.action.START"))
      {
      }
      else if (action.equals("com.welvevex.newalbum.AudioCache.action.SAVE_CACHE"))
      {
         // An empty or missing FILENAME falls back to currentFile when one is set; if both are
         // empty, the name stays null or empty and startSaver does nothing.
         String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            filename = currentFile;

         // Without ONLY_IF_CHANGED the save always starts; with it, only when lastModifiedTime is
         // later than lastSavedTime. Either way startSaver skips a name already being saved.
         if (!intent.getBooleanExtra("com.welvevex.newalbum.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            saveFile(filename);
      }
      else if (action.equals("com.welvevex.newalbum.AudioCache.action.LOAD_CACHE"))
      {
         String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            filename = currentFile;

         // loadFile ignores an empty name and a name already loading.
         loadFile(filename);
      }
      else if (action.equals("com.welvevex.newalbum.AudioCache.action.SET_ITEM"))
      {
      }
      else if (action.equals("com.welvevex.newalbum.AudioCache.action.DOWNLOAD"))
      {
         // The AUTOPLAY_INTENT extra is read back later from the downloader's DOWNLOADED reply and
         // sent from there.
         download(intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI"),
                  intent.getBooleanExtra("com.welvevex.newalbum.extra.OVERWRITE", false),
                  intent.getBooleanExtra("com.welvevex.newalbum.extra.AUTOPLAY", false),
                  intent.getParcelableExtra("com.welvevex.newalbum.extra.AUTOPLAY_INTENT"));
      }
      else if (action.equals("com.welvevex.newalbum.AudioCache.action.DELETE"))
      {
         // The FROM_URI extra serves as the cache key for deletion.
         deleteCachedFile(intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI"));
      }

      // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
      // redeliver these commands.
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // Each bind gets a new binder wrapping this service as its AudioCacheApi.
      return new ServiceBinder<AudioCacheApi>(this);
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true asks the system to call onRebind when clients bind again after all of them
      // have unbound.
      return true;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      // Channels exist from API 26; creating one whose id already exists only updates its name and
      // description, so repeating this on each onCreate keeps a single channel.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
      {
         String channelDescription = getString(R.string.audio_manager_notification_channel);

         NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelDescription,
                                                                           NotificationManager.IMPORTANCE_LOW);

         notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
         notificationChannel.setShowBadge(false);
         notificationChannel.enableLights(false);
         notificationChannel.enableVibration(false);

         notificationManager.createNotificationChannel(notificationChannel);
      }

      // A missing map or the shared EMPTY placeholder is replaced by a fresh map, so the listener
      // set below is never attached to the shared EMPTY instance.
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
         cacheMap = new AudioCacheMap(deleteCallback);

      // Every status change in the current map goes through cacheStatusListener, which marks the
      // cache as modified.
      cacheMap.statusListener = cacheStatusListener;

      if (downloaderReceiver == null)
      {
         // Downloader replies: started, progress, done, cancelled and failed, all handled by
         // FileDownloaderReceiver.
         IntentFilter intentFilter = new IntentFilter("com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADING");
         intentFilter.addAction("com.welvevex.newalbum.FileDownloader.broadcast.PROGRESS");
         intentFilter.addAction("com.welvevex.newalbum.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.welvevex.newalbum.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver();

         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }

      if (saverReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.welvevex.newalbum.AudioCacheSaver.broadcast.SAVED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheSaver.broadcast.CANCELLED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheSaver.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();

         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, intentFilter);

            // Clearing savingFile lets the first save of any name start.
            savingFile = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.welvevex.newalbum.AudioCacheLoader.broadcast.LOADED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheLoader.broadcast.CANCELLED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheLoader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();

         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);

            // Clearing loadingFile lets the first load of any name start.
            loadingFile = "";
         }
      }

      if (updaterReceiver == null)
      {
         // Replies from AudioCacheUpdater, which records downloads finished for cache files other
         // than the current one.
         IntentFilter intentFilter = new IntentFilter("com.welvevex.newalbum.AudioCacheUpdater.broadcast.SAVED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
         intentFilter.addAction("com.welvevex.newalbum.AudioCacheUpdater.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver();

         if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   @Override
   public void onDestroy()
   {
      // Receivers are unregistered before the final save below, so replies from that save are not
      // handled by this instance.
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFile = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFile = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // Starts a background save of currentFile only if something changed since the last
      // successful save.
      saveIfModified();

      // The map may stay in the static registry after this service is gone, so its listener and
      // callback are detached to stop it calling into the destroyed service.
      if (cacheMap != null)
      {
         cacheMap.statusListener = null;
         cacheMap.deleteCallback = null;
      }

      // While cacheMap is null the API methods return empty values instead of touching a map.
      cacheMap = null;

      super.onDestroy();
   }

   /**
    * Name of the cache file whose map is current; empty until set. Download replies compare their
    * AUDIO_CACHE_FILENAME extra with it.
    */
   String currentFile = "";

   /**
    * A load to start once the running save replies; each saver reply starts it if non-empty and
    * clears it, and loadFile clears it when it starts that same name.
    */
   private String pendingLoadFile = "";
   /**
    * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
    */
   private StatusListener clientStatusListener;

   /**
    * Makes the map registered under filename current. With none registered, a fresh map is
    * registered and made current at once and a load is requested for it. With one registered, it
    * is hooked to this service's callback and listener; when isLoadComplete is true and it differs
    * from the current map, the current map is merged into it before it takes over. currentFile
    * changes in both cases.
    */
   final void setCurrentFile(String filename, boolean isLoadComplete)
   {
      AudioCacheMap cache = getCacheMap(filename);

      if (cache == null)
      {
         cacheMap = new AudioCacheMap(deleteCallback);
         cacheMap.statusListener = cacheStatusListener;
         registerCache(filename, cacheMap);
         loadFile(filename);
      }
      else
      {
         cache.deleteCallback = deleteCallback;
         cache.statusListener = cacheStatusListener;

         if (isLoadComplete && cacheMap != null && cache != cacheMap)
            cache.mergeFrom(cacheMap);

         cacheMap = cache;
      }

      currentFile = filename;
   }

   /**
    * Starts AudioCacheLoader unless the name is empty or equals loadingFile; loadingFile is set
    * before the start so a repeat request made before the reply is dropped.
    */
   final void loadFile(String filename)
   {
      if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
      {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.welvevex.newalbum.extra.FILENAME", filename);

         loadingFile = filename;

         startService(intent);

         // Clears a deferred load of this same name so a saver reply does not start it a second
         // time.
         if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
      }
   }

   /**
    * Always saves the current map; the name only chooses the file it is saved under.
    */
   final void saveFile(String filename)
   {
      startSaver(filename, cacheMap);
   }

   /**
    * False when no download is in flight (set null) or the URI is null.
    */
   final boolean isDownloading(String fromUri)
   {
      if (pendingDownloads == null)
         return false;

      return fromUri != null && pendingDownloads.contains(fromUri);
   }

   /**
    * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
    * the notification from being dismissed while downloads run.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory("service")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return notificationBuilder;
   }

   /**
    * A set, so a URI added both by download() and by the DOWNLOADING reply is held once.
    */
   private void addPendingDownload(String fromUri)
   {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();

      pendingDownloads.add(fromUri);
   }

   /**
    * Saves under currentFile; with currentFile empty, startSaver does nothing.
    */
   private void saveIfModified()
   {
      if (hasUnsavedChanges())
      {
         startSaver(currentFile, cacheMap);
      }
   }

   private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

   final void broadcastDownloaded(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", fromUri);
      intent.putExtra("com.welvevex.newalbum.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sends ERROR with an empty FILE extra and no message, for failures not tied to a key.
    */
   final void broadcastError()
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.FILE", "");

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * FILE carries the key the error is about; the message text is already formatted by the caller.
    */
   final void broadcastErrorMessage(String filePath, String message)
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.welvevex.newalbum.extra.FILE", filePath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", fromUri);
      intent.putExtra("com.welvevex.newalbum.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastLoaded(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvevex.newalbum.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Times are System.currentTimeMillis values, so a change stamped in the same millisecond as the
    * save start counts as saved: modified 1000, saved 1000 gives 1000 > 1000, false.
    */
   private boolean hasUnsavedChanges()
   {
      return lastModifiedTime > lastSavedTime;
   }

   /**
    * Static, so maps outlive one service instance and stay reachable by file name; created on the
    * first registerCache call.
    */
   private static Map<String, AudioCacheMap> cacheMaps;

   /**
    * A null map removes the name's entry and an empty name is ignored; ConcurrentHashMap rejects
    * null keys and values, which these checks keep away from it.
    */
   public static void registerCache(String filename, AudioCacheMap map)
   {
      if (filename == null || filename.length() == 0)
         return;

      if (cacheMaps == null)
         cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps == null)
         return;

      if (map != null)
         cacheMaps.put(filename, map);
      else
         cacheMaps.remove(filename);
   }

   /**
    * Returns null for an empty name, before any registration, or for a name that was never
    * registered.
    */
   public static AudioCacheMap getCacheMap(String filename)
   {
      if (filename == null || filename.length() == 0 || cacheMaps == null)
         return null;

      return cacheMaps.get(filename);
   }

   /**
    * Reads the flag that markNotFound writes under "notfound_" plus the name; false when never
    * written or the name is empty.
    */
   static boolean isMarkedNotFound(Context context, String filename)
   {
      if (filename.length() <= 0)
         return false;

      boolean found = false;

      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
         found = preferences.getBoolean("notfound_" + filename, false);

      return found;
   }

   /**
    * apply() writes to disk in the background, but the in-memory preferences hold the flag at
    * once, so isMarkedNotFound sees it immediately.
    */
   private static void markNotFound(Context context, String filename)
   {
      if (filename == null || filename.length() <= 0)
         return;

      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences == null)
         return;

      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null)
         return;

      editor.putBoolean("notfound_" + filename, true);
      editor.apply();
   }

   /**
    * Returns true when the URI is already in flight, already on disk, or a download was started;
    * false when there is no current map, the URI is empty, or DownloadPolicy refuses.
    */
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
      // An in-flight URI is not started again, so the counter is not raised twice for it.
      if (isDownloading(fromUri))
         return true;

      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         // Without overwrite, a cached entry whose file still exists is marked READY and reported
         // ALREADY_IN_CACHE; if the file is gone, the code falls through and downloads it again.
         if (!overwrite && cacheMap.isCached(fromUri))
         {
            String filePath = cacheMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists())
            {
               cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

               Intent intent = new Intent();
               intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", fromUri);
               intent.putExtra("com.welvevex.newalbum.extra.TO_PATH", filePath);

               broadcastManager.sendBroadcast(intent);
               return true;
            }
         }

         // When the policy refuses, nothing is queued and false is returned.
         if (DownloadPolicy.isAllowed())
         {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // mkdirs creates the directory and any missing parents, and returns false when it
            // already exists, so its result is not used.
            File directory = new File(cacheMap.getDirectory());
            directory.mkdirs();

            // A new path is generated and stored in the map before the downloader is told where to
            // write; TO_PATH is read back from the map.
            String filePath = cacheMap.generateFilePath(fromUri);
            cacheMap.setFilePath(fromUri, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.welvevex.newalbum.extra.FROM_URI", fromUri);
            intent.putExtra("com.welvevex.newalbum.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.welvevex.newalbum.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.welvevex.newalbum.extra.AUTOPLAY", autoplay);
            // Ties the replies to the cache file current now; if currentFile changes before
            // DOWNLOADED arrives, the receiver also hands the result to AudioCacheUpdater.
            intent.putExtra("com.welvevex.newalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.welvevex.newalbum.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
               intent.putExtra("com.welvevex.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.welvevex.newalbum.extra.OVERWRITE", overwrite);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.welvevex.newalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            Notification notification = getNotificationBuilder().setContentText("").build();
            // Counting starts lets overlapping downloads share one foreground notification, which
            // only the last reply removes.
            ++activeDownloadCount;
            // The notification is shown only for a started download, whose replies bring the
            // count down again.
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);

            // Recorded so a second request for this URI returns early at the isDownloading check.
            addPendingDownload(fromUri);

            return true;
         }
      }

      return false;
   }

   /**
    * Plain download: no overwrite, no autoplay.
    */
   public final boolean download(String fromUri)
   {
      return download(fromUri, false, false, null);
   }

   /**
    * These setters do nothing while cacheMap is null.
    */
   public final void setItemValue(String key, int value)
   {
      if (cacheMap != null)
         cacheMap.setItemValue(key, value);
   }

   public final void setStatus(String key, CacheItem.CacheState status)
   {
      if (cacheMap != null)
         cacheMap.setStatus(key, status);
   }

   public final void setMerge(String key, boolean merge)
   {
      if (cacheMap != null)
         cacheMap.setMerge(key, merge);
   }

   /**
    * Returns true when policy allows and the key is cached in the current map, whether or not a
    * file was deleted, and false otherwise. With an empty stored path nothing changes; with a file
    * already gone the entry is reset at once; with a file present, deletion is handed to
    * FileDeleteTask and true is returned before it ends.
    */
   public final boolean deleteCachedFile(final String key)
   {
      if (cacheMap != null && key != null && key.length() > 0 && DownloadPolicy.isAllowed() && cacheMap.isCached(key))
      {
         final String filePath = cacheMap.getFilePath(key);
         if (filePath != null && filePath.length() > 0)
         {
            if (new File(filePath).exists())
            {
               // Deletion finishes later on FileDeleteTask. The callback reads the cacheMap field
               // at that moment, so it updates whichever map is current by then, if any.
               new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
               {
                  @Override
                  public void onResult(boolean success)
                  {
                     // On success the entry is reset to not merged and READY and DELETED is sent;
                     // on failure an ERROR carries the formatted message.
                     if (success)
                     {
                        if (cacheMap != null)
                        {
                           cacheMap.setMerge(key, false);
                           cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                        broadcastDeleted(key, filePath);
                        return;
                     }

                     broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                  }
               }).execute(filePath);

               return true;
            }

            // Same reset as the success path, done at once because there is no file to delete.
            cacheMap.setMerge(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
         }

         return true;
      }

      return false;
   }

   /**
    * These queries answer CacheItem.empty(), false or an empty string while no map is current.
    */
   public final CacheItem getItem(String key)
   {
      if (cacheMap != null)
         return cacheMap.getItem(key);

      return CacheItem.empty();
   }

   public final boolean isTracked(String key)
   {
      if (cacheMap != null)
         return cacheMap.isTracked(key);

      return false;
   }

   public final boolean isCached(String key)
   {
      if (cacheMap != null)
         return cacheMap.isCached(key);

      return false;
   }

   public final String getFilePath(String key)
   {
      if (cacheMap != null)
         return cacheMap.getFilePath(key);

      return "";
   }

   /**
    * Registers the map under the name before starting the saver, since the intent carries only the
    * name; a second save of the same name is dropped until the first replies.
    */
   private void startSaver(String filename, AudioCacheMap cacheMap)
   {
      if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile))
      {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         registerCache(filename, cacheMap);
         intent.putExtra("com.welvevex.newalbum.extra.FILENAME", filename);

         savingFile = filename;
         savingStartTime = System.currentTimeMillis();

         // ContextCompat uses startForegroundService on API 26 and later and plain startService
         // below it.
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * Given to each map this service makes current; turns a map's own file deletions into DELETED
    * or ERROR broadcasts.
    */
   private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
   {
      @Override
      public void onDelete(String fileKey, String filePath, boolean success)
      {
         if (success)
            broadcastDeleted(fileKey, filePath);
         else
            broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, filePath));
      }
   };

   /**
    * Declared after deleteCallback, so that field is already set when this initializer runs; with
    * the order reversed the map would get a null callback.
    */
   AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

   /**
    * Stamps lastModifiedTime on every change, which is what makes hasUnsavedChanges true, then
    * sends STATUS_CHANGE with the state's enum name.
    */
   private StatusListener cacheStatusListener = new StatusListener()
   {
      @Override
      public void onStatusChanged(String key, CacheItem.CacheState status)
      {
         lastModifiedTime = System.currentTimeMillis();

         Intent intent = new Intent();
         intent.setAction("com.welvevex.newalbum.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.welvevex.newalbum.extra.STATUS", status.name());
         intent.putExtra("com.welvevex.newalbum.extra.FILE", key);

         broadcastManager.sendBroadcast(intent);

         if (clientStatusListener != null)
            clientStatusListener.onStatusChanged(key, status);
      }
   };

   /**
    * A reply is applied when it came from a download started for currentFile or the current map
    * tracks its URI.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String filename = intent.getStringExtra("com.welvevex.newalbum.extra.AUDIO_CACHE_FILENAME");
         // Example: a download started while currentFile was "a" replies after a switch to "b";
         // this is false, and the reply changes "b"'s map only if it tracks the URI.
         boolean belongsToCurrentFile = filename != null && filename.equals(currentFile);

         if ("com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                (belongsToCurrentFile || cacheMap.isTracked(fromUri)))
            {
               String toPath = intent.getStringExtra("com.welvevex.newalbum.extra.TO_PATH");

               // Also marks the URI in flight, so a later download() for it returns early.
               cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
               addPendingDownload(fromUri);

               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.welvevex.newalbum.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
               downloadingIntent.putExtra("com.welvevex.newalbum.extra.FROM_URI", fromUri);
               downloadingIntent.putExtra("com.welvevex.newalbum.extra.TO_PATH", toPath);

               broadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         if ("com.welvevex.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (belongsToCurrentFile || cacheMap.isTracked(fromUri))
               {
                  String toPath = intent.getStringExtra("com.welvevex.newalbum.extra.TO_PATH");

                  // The item is marked merge and DOWNLOADED in the current map before any autoplay
                  // fires.
                  cacheMap.setMerge(fromUri, true);
                  cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                  if (intent.getBooleanExtra("com.welvevex.newalbum.extra.AUTOPLAY", false))
                  {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvevex.newalbum.extra.AUTOPLAY_INTENT");
                     // A cancelled PendingIntent is ignored; the download stays recorded.
                     if (autoplayIntent != null)
                        try
                        {
                           autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException exception)
                        {
                        }
                  }

                  // Read before the URI is removed below, since isDownloading would be false
                  // afterwards.
                  boolean wasTracked = belongsToCurrentFile || isDownloading(fromUri);

                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);

                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  broadcastDownloaded(fromUri, toPath);

                  // Only replies for the current file or an in-flight URI lower the count; at zero
                  // the cache is saved if modified and the notification is removed.
                  if (wasTracked)
                  {
                     --activeDownloadCount;
                     if (activeDownloadCount <= 0)
                     {
                        activeDownloadCount = 0;

                        saveIfModified();

                        stopForeground(true);
                     }
                  }
               }

               // Downloads for another cache file are recorded by the updater service.
               if (!belongsToCurrentFile)
               {
                  // All downloader extras are copied first, then the cache file name, key and path
                  // are set on top of them.
                  String toPath = intent.getStringExtra("com.welvevex.newalbum.extra.TO_PATH");

                  if (filename != null && filename.length() > 0 &&
                      toPath != null && toPath.length() > 0 &&
                      fromUri != null && fromUri.length() > 0)
                  {
                     Intent updaterIntent = new Intent("com.welvevex.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());

                     updaterIntent.putExtra("com.welvevex.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
                     updaterIntent.putExtra("com.welvevex.newalbum.extra.KEY", fromUri);
                     updaterIntent.putExtra("com.welvevex.newalbum.extra.PATH", toPath);

                     ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                  }
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                (belongsToCurrentFile || cacheMap.isTracked(fromUri)))
            {
               // setProgress takes int, so both byte counts are cast.
               long progressBytes = intent.getLongExtra("com.welvevex.newalbum.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.welvevex.newalbum.extra.TOTAL_BYTES", 0);
               String toPath = intent.getStringExtra("com.welvevex.newalbum.extra.TO_PATH");

               // The shown name is the part of TO_PATH after the last '/', or after the last '\'
               // when there is no '/': "/x/song.mp3" gives "song.mp3", and a path with neither is
               // shown whole.
               String filenameExtracted = "";
               if (toPath != null)
               {
                  int pathIndex = toPath.lastIndexOf('/');
                  if (pathIndex < 0)
                     pathIndex = toPath.lastIndexOf('\\');

                  filenameExtracted = pathIndex >= 0 ? toPath.substring(pathIndex + 1) : toPath;
               }

               Notification notification = getNotificationBuilder().
                  setContentText(filenameExtracted).setProgress((int)totalBytes, (int)progressBytes, false).build();

               // Posting under the id given to startForeground updates the foreground notification
               // in place.
               notificationManager.notify(R.id.audio_download_notification, notification);
            }

            return;
         }

         if ("com.welvevex.newalbum.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                (belongsToCurrentFile || cacheMap.isTracked(fromUri)))
            {
               // Same bookkeeping as DOWNLOADED, but the item becomes CANCELLED and no DOWNLOADED
               // broadcast is sent.
               cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

               boolean wasTracked = belongsToCurrentFile || isDownloading(fromUri);

               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               if (wasTracked)
               {
                  --activeDownloadCount;
                  if (activeDownloadCount <= 0)
                  {
                     activeDownloadCount = 0;

                     saveIfModified();

                     stopForeground(true);
                  }
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                (belongsToCurrentFile || cacheMap.isTracked(fromUri)))
            {
               cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

               // A non-empty message is forwarded without a FILE extra; otherwise broadcastError
               // sends an empty FILE.
               String message = intent.getStringExtra("com.welvevex.newalbum.extra.ERROR_MESSAGE");
               if (message != null && message.length() > 0)
               {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.welvevex.newalbum.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra("com.welvevex.newalbum.extra.ERROR_MESSAGE", message);

                  broadcastManager.sendBroadcast(errorIntent);
               }
               else
                  broadcastError();

               boolean wasTracked = belongsToCurrentFile || isDownloading(fromUri);

               // The set is pruned only when wasTracked; when it is false the URI was not in the
               // set anyway.
               if (wasTracked)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);

                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  --activeDownloadCount;
                  if (activeDownloadCount <= 0)
                  {
                     activeDownloadCount = 0;

                     saveIfModified();

                     stopForeground(true);
                  }
               }
            }

            return;
         }
      }
   }

   /**
    * Each of the three replies acts only when it names savingFile, clears savingFile so the next
    * save can start, and then starts any deferred load.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.welvevex.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
            if (filename != null && filename.equals(savingFile))
            {
               // The saved time is when the save started, so changes stamped while the saver ran
               // still count as unsaved.
               lastSavedTime = savingStartTime;

               Intent savedIntent = new Intent();
               savedIntent.setAction("com.welvevex.newalbum.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.welvevex.newalbum.extra.FILENAME", filename);

               broadcastManager.sendBroadcast(savedIntent);

               savingFile = "";

               // Deferred loads start only after the save has replied.
               if (pendingLoadFile != null && pendingLoadFile.length() > 0)
               {
                  loadFile(pendingLoadFile);
                  pendingLoadFile = "";
               }
            }
         }

         if ("com.welvevex.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
            if (filename != null && filename.equals(savingFile))
            {
               // lastSavedTime is left as it was, so the changes still count as unsaved and the
               // next saveIfModified tries again.
               broadcastCancelled(filename);

               savingFile = "";

               if (pendingLoadFile != null && pendingLoadFile.length() > 0)
               {
                  loadFile(pendingLoadFile);
                  pendingLoadFile = "";
               }
            }
         }

         if ("com.welvevex.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
            if (filename != null && filename.equals(savingFile))
            {
               // As with a cancelled save, lastSavedTime stays put and the changes remain unsaved.
               broadcastError();

               savingFile = "";

               if (pendingLoadFile != null && pendingLoadFile.length() > 0)
               {
                  loadFile(pendingLoadFile);
                  pendingLoadFile = "";
               }
            }
         }
      }
   }

   /**
    * A MERGE_AND_DELETE load brings another file's entries into the current cache, and that file
    * is then deleted. A plain load is accepted only for loadingFile, and its map becomes current.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.welvevex.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
            if (filename != null && filename.length() > 0)
            {
               // A merge is taken only for a name other than currentFile that has a registered
               // map; otherwise nothing is sent.
               if (intent.getBooleanExtra("com.welvevex.newalbum.extra.MERGE_AND_DELETE", false))
               {
                  boolean loaded = false;
                  if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                  {
                     AudioCacheMap cache = getCacheMap(filename);

                     if (cache != null)
                     {
                        loaded = true;

                        cache.deleteCallback = deleteCallback;
                        cache.statusListener = cacheStatusListener;

                        // The loaded map absorbs the current one and then replaces it, and is
                        // registered under currentFile's name.
                        if (cache != cacheMap && cacheMap != null)
                           cache.mergeFrom(cacheMap);
                        cacheMap = cache;
                        registerCache(currentFile, cacheMap);

                        final File file = getFileStreamPath(filename);
                        final String filePath = file.getAbsolutePath();

                        // The merged cache file is no longer needed.
                        if (file.exists())
                           new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                           {
                              @Override
                              public void onResult(boolean success)
                              {
                              }
                           }).execute(filePath);

                        // The merged file is flagged as not found and its own registry entry is
                        // dropped, so only currentFile's name points at the combined map.
                        markNotFound(AudioCacheService.this, filename);

                        if (filename.length() > 0 && cacheMaps != null)
                           cacheMaps.remove(filename);
                     }
                  }

                  if (loaded)
                  {
                     // A merge counts as a change, so the combined map is saved by a later
                     // saveIfModified.
                     lastModifiedTime = System.currentTimeMillis();

                     broadcastLoaded(filename);
                  }
               }
               else if (filename.equals(loadingFile))
               {
                  // A plain load is accepted only for the name this service asked for; replies for
                  // other names are ignored.
                  setCurrentFile(filename, true);

                  if (filename.equals(pendingLoadFile))
                     pendingLoadFile = "";

                  // Stamped after the switch, so the newly current map counts as unsaved.
                  lastModifiedTime = System.currentTimeMillis();

                  broadcastLoaded(filename);

                  loadingFile = "";
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");
            if (filename != null && filename.equals(loadingFile))
            {
               // Clearing loadingFile afterwards lets the same name be loaded again.
               broadcastCancelled(filename);

               loadingFile = "";
            }

            return;
         }

         if ("com.welvevex.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");

            // A missing merge source is only flagged; a missing plain load is reported as an
            // error.
            if (intent.getBooleanExtra("com.welvevex.newalbum.extra.MERGE_AND_DELETE", false))
            {
               markNotFound(AudioCacheService.this, filename);
            }
            else
            {
               if (filename != null && filename.equals(loadingFile))
               {
                  broadcastError();

                  loadingFile = "";
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra("com.welvevex.newalbum.extra.FILENAME");

            // Errors in merge loads send nothing; a plain load's error is reported and frees
            // loadingFile.
            if (!intent.getBooleanExtra("com.welvevex.newalbum.extra.MERGE_AND_DELETE", false))
            {
               if (filename != null && filename.equals(loadingFile))
               {
                  broadcastError();

                  loadingFile = "";
               }
            }

            return;
         }
      }
   }

   /**
    * Replies here use KEY and PATH instead of FROM_URI and TO_PATH.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.welvevex.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.KEY");
            if (fromUri != null && fromUri.length() > 0)
            {
               String toPath = intent.getStringExtra("com.welvevex.newalbum.extra.PATH");

               if (intent.getBooleanExtra("com.welvevex.newalbum.extra.AUTOPLAY", false))
               {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvevex.newalbum.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null)
                     try
                     {
                        autoplayIntent.send();
                     }
                     catch (PendingIntent.CanceledException exception)
                     {
                     }
               }

               // Only an in-flight URI lowers the count, but DOWNLOADED is sent either way.
               if (isDownloading(fromUri))
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);

                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  broadcastDownloaded(fromUri, toPath);

                  --activeDownloadCount;
                  if (activeDownloadCount <= 0)
                  {
                     activeDownloadCount = 0;

                     saveIfModified();

                     stopForeground(true);
                  }
               }
               else
               {
                  broadcastDownloaded(fromUri, toPath);
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.KEY");
            // Cancel and error replies send no broadcast of their own; they only clear the URI and
            // settle the count.
            if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri))
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               --activeDownloadCount;
               if (activeDownloadCount <= 0)
               {
                  activeDownloadCount = 0;

                  saveIfModified();

                  stopForeground(true);
               }
            }

            return;
         }

         if ("com.welvevex.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.welvevex.newalbum.extra.KEY");
            if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri))
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);

                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               --activeDownloadCount;
               if (activeDownloadCount <= 0)
               {
                  activeDownloadCount = 0;

                  saveIfModified();

                  stopForeground(true);
               }
            }

            return;
         }
      }
   }
}
