package com.mivorio.dev218177.app208037;

/**
 * The cache store the service implements and keeps: CacheStore under the name the service uses.
 */
public interface AudioCacheStore extends CacheStore {
}
