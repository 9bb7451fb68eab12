/*
 * Base for request services: each subclass handles one Intent at a time on the IntentService
 * worker thread and reports the outcome through reply(), which sends a local broadcast named after
 * the concrete subclass. onCreate must run before reply can send anything. onDestroy raises
 * cancelled, so a job still running can tell that its result is no longer wanted.
 */
package com.welvevex.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that load, save and update cache files: each handles one request on its
 * worker thread and replies with the local broadcast
 * "com.welvevex.newalbum.<service>.broadcast.<result>", carrying the request's extras.
 */
abstract class CacheFileService extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * Set when the service is torn down, so work finished by then is reported as CANCELLED.
    */
   protected volatile boolean cancelled;

   CacheFileService(String name)
   {
      super(name);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Set before super.onDestroy, so a job still on the worker thread sees the flag when it
      // reports.
      cancelled = true;

      super.onDestroy();
   }

   final void reply(String result, Intent request)
   {
      // For a subclass with simple name X and result DONE, the action is
      // com.welvevex.newalbum.X.broadcast.DONE.
      Intent broadcastIntent = new Intent("com.welvevex.newalbum." + getClass().getSimpleName() + ".broadcast." + result);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Every extra of the request is copied, so a receiver can match the reply to its own
      // request.
      broadcastIntent.putExtras(request);

      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
