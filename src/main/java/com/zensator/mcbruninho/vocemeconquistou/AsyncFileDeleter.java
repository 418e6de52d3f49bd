package com.zensator.mcbruninho.vocemeconquistou;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it did. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public AsyncFileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete gives false when the file is missing, is a non-empty
        // directory or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
