/*
 * AsyncTask that deletes each given path off the main thread and passes the combined outcome to an
 * optional listener back on the main thread.
 */
package com.welvevex.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by its parameters in the background and reports on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteResultListener
   {
      void onResult(boolean success);
   }

   private final DeleteResultListener listener;

   public FileDeleteTask(DeleteResultListener listener)
   {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean success = true;
      // The non-short-circuit &= keeps deleting after a failure. success ends false if any delete
      // fails, and stays true for an empty path list.
      for (String path : paths)
         success &= new File(path).delete();

      return success;
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      if (listener != null)
         listener.onResult(success);
   }
}
