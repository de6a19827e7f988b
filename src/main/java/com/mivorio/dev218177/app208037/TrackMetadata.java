/*
 * Holds a track's tags as immutable fields that are filled once through the Builder. The Builder's
 * setters each return the builder itself, so calls chain up to build().
 */
package com.mivorio.dev218177.app208037;

/**
 * A track's tags as MediaMetadataRetriever reads them. Any tag may be null. empty() is one shared
 * instance with no tags.
 */
public final class TrackMetadata {
	/**
	 * Built with no setter called, so every field is null. empty() returns this one instance, so a
	 * comparison by identity with empty() can tell it apart.
	 */
	private static final TrackMetadata EMPTY = new Builder().build();
	
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;
	
	/**
	 * Copies the builder's values as they are now. Later setter calls on the same builder leave
	 * this instance unchanged, so one builder can yield several differing instances.
	 */
	private TrackMetadata(Builder builder) {
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.year = builder.year;
		this.duration = builder.duration;
		this.genre = builder.genre;
	}
	
	public static TrackMetadata empty() {
		return EMPTY;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getYear() {
		return year;
	}
	
	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setArtist(String artist) {
			this.artist = artist;
			return this;
		}
		
		public Builder setAlbum(String album) {
			this.album = album;
			return this;
		}
		
		public Builder setYear(String year) {
			this.year = year;
			return this;
		}
		
		public Builder setDuration(String duration) {
			this.duration = duration;
			return this;
		}
		
		public Builder setGenre(String genre) {
			this.genre = genre;
			return this;
		}
		
		/**
		 * Each call makes a new instance from the builder's current values.
		 */
		public TrackMetadata build() {
			return new TrackMetadata(this);
		}
	}
}
