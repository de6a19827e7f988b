package com.mivorio.dev218177.app208037;

/**
 * Told on the UI thread when a track's tags have been read.
 */
public interface MetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
