package com.mivorio.dev218177.app208037;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's server stats from the 7.html at its server's root (Shoutcast v1) on a
 * background thread. Any failure gives StreamInfo.empty(). After a cancel the callback is cleared and
 * never called.
 */
public final class StreamTrackInfoTask extends AsyncTask<String, Void, StreamInfo> implements CancellableTask {
	
	public interface Callback {
		void onTrackInfo(StreamInfo streamInfo);
	}
	
	private Callback callback;
	
	public StreamTrackInfoTask(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected StreamInfo doInBackground(String... params) {
		try {
			final URLConnection connection = new URL(new URL(params[0]), "/7.html").openConnection();
			// The server answers other clients with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
				// The ring keeps the last chars read, enough to spot the body tags as they go by.
				final CharRingBuffer ring = new CharRingBuffer(8);
				StringBuilder body = null;
				for (int c = reader.read(); c != -1 && !isCancelled(); c = reader.read()) {
					ring.addLast((char)c);
					if (body == null) {
						if (ring.endsWith("<body>"))
							body = new StringBuilder();
					} else if (ring.endsWith("</body>")) {
						// The body holds "</body" but not yet the '>'.
						return new StreamInfo(body.substring(0, body.length() - 6));
					} else {
						body.append((char)c);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return StreamInfo.empty();
	}
	
	@Override
	protected void onPostExecute(StreamInfo info) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfo(info);
		}
	}
	
	@Override
	protected void onCancelled() {
		this.callback = null;
	}
}
