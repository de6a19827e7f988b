package com.mivorio.dev218177.app208037;

import android.os.Binder;

/**
 * Binder a local service returns from onBind, so clients in the same process can reach it.
 */
public class AudioBinder<T> extends Binder {
	private final T service;

	public AudioBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
