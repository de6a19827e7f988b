package com.mivorio.dev218177.app208037;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting progress and polling for a cancel as it goes.
 */
public final class FileFetcher {

	public interface ProgressCallback {
		/** Called after each write with the number of bytes written. */
		void onBytesWritten(long num);

		/** Polled as the fetch goes, with the total size the server gives (0 when it gives none). */
		boolean isCancelled(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * A response typed as one of unacceptableMimeTypes fails with an IOException naming the type. A
	 * fetch that fails or is cancelled leaves no file behind.
	 */
	public static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type: " + type);
			long totalBytes = Math.max(connection.getContentLength(), 0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					callback.onBytesWritten(n);
					if (callback.isCancelled(totalBytes))
						break;
				}
				complete = n == -1;
			} finally {
				out.close();
				in.close();
				if (!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
