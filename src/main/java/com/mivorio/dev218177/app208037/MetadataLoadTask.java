package com.mivorio.dev218177.app208037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads track tags from an asset descriptor on a background thread. After a cancel the callback is
 * cleared and never called.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements CancellableTask {
	private MetadataListener callback;
	
	public MetadataLoadTask(MetadataListener callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}
	
	@Override
	protected void onPostExecute(TrackMetadata info) {
        if(!isCancelled()) {
			if(this.callback != null) {
		        this.callback.onMetadataLoaded(info);
			}
		}
    }
	
	@Override
    protected void onCancelled() {
		this.callback = null;
	}
	
	/**
	 * Only params[0] is read. A null descriptor, or an exception from the retriever, gives
	 * TrackMetadata.empty(). A retriever, made only for a descriptor, is released on every path.
	 */
	private static TrackMetadata extractMetadata(AssetFileDescriptor... params) {
		if(params[0] != null) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
	 			final AssetFileDescriptor afd = params[0];
	 			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	 			return readTags(retriever);
	 		} catch(IllegalArgumentException e) {
	 			e.printStackTrace();
	 		} catch (RuntimeException e) {
	 			e.printStackTrace();
	 		} finally {
	 			// release() declares IOException since API 29.
	 			try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
	 		}	
		}
		return TrackMetadata.empty();
	}
	
	/**
	 * The retriever's tags, once its data source is set. The artist falls back to the album artist
	 * when no artist tag is present.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		return new TrackMetadata.Builder()
			.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
			.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null 
				? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) 
				: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
			.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
			.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
			.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
			.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
			.build();
	}
}
