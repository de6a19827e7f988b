/*
 * Receives the event strings that AdView2 sends to its listeners.
 */
package com.daldevik.adrock.ui;

public interface EventListener {
	void onEvent(String event);
}
