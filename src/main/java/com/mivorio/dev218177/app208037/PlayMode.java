package com.mivorio.dev218177.app208037;

/**
 * How an episode is played: streamed from its URL, or downloaded first and then played.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
