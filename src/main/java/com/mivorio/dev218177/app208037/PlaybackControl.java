/*
 * Minimal contract for a player that can be released and asked whether it is active.
 */
package com.mivorio.dev218177.app208037;

public interface PlaybackControl {
	void release();
	boolean isActive();
}
