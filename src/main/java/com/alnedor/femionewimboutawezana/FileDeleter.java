/*
 * Deletes every given path on an AsyncTask worker thread and reports one combined result to the
 * callback on the main thread.
 */
package com.alnedor.femionewimboutawezana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all of
 * them are gone.
 */
@SuppressWarnings("deprecation")
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A path counts as deleted when delete succeeds or the file no longer exists, so an
            // already missing file keeps the result true; with no paths the result stays true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
