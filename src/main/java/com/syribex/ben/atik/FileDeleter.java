/*
 * One-shot delete task: the caller executes it with one path and gets back the result of
 * File.delete.
 */
package com.syribex.ben.atik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its {@link DeleteCallback} on the main thread
 * whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false means the file was missing or could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
