package com.mivorio.dev218177.app208037;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and tells the callback whether it succeeded.
 */
public final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean succeeded);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		callback.onDeleted(succeeded);
	}
}
