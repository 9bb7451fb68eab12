/*
 * Both checks always allow downloading: canDownloadNow defers to isAllowed, which returns true.
 */
package com.welvevex.newalbum;

/**
 * Says whether tracks may be downloaded into the cache.
 */
public final class DownloadPolicy
{
   private DownloadPolicy()
   {
   }

   public static boolean isAllowed()
   {
      return true;
   }

   public static boolean canDownloadNow()
   {
      return isAllowed();
   }
}
