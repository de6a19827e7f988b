package com.mivorio.dev218177.app208037;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL on a background thread, as MetadataLoadTask reads a
 * bundled file's. A failure gives TrackMetadata.empty(). After a cancel the callback is cleared and
 * never called.
 */
public final class DownloadTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements CancellableTask {
	private MetadataListener callback;
	
	public DownloadTrackInfoTask(MetadataListener callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackMetadata doInBackground(String... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return MetadataLoadTask.readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
		}
		return TrackMetadata.empty();
	}
	
	@Override
	protected void onPostExecute(TrackMetadata info) {
		if (!isCancelled() && callback != null) {
			callback.onMetadataLoaded(info);
		}
	}
	
	@Override
	protected void onCancelled() {
		this.callback = null;
	}
}
