package com.mivorio.dev218177.app208037;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a feed episode, a bundled asset, a local file or a stream. The date is
 * kept as the feed gives it and the duration is in seconds.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track named by the track types array (lower case there).
	 */
	public enum TrackType {
		ASSET, FILE, URL, STREAM, EXTERNAL, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", 0, "", "", "", TrackType.URL);

	private final String uri;
	private final String title;
	private final String description;
	private final String date;
	private final int duration;
	private final String artist;
	private final String album;
	private final String year;
	private final TrackType type;

	public AudioItem(String uri, String title, String description, String date, int duration,
			String artist, String album, String year, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/**
	 * The shared item that stands for no item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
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

	public TrackType getType() {
		return type;
	}

	public boolean isRemote() {
		return type == TrackType.URL || type == TrackType.STREAM || type == TrackType.EXTERNAL;
	}

	public boolean isDownloadable() {
		return type == TrackType.URL;
	}

	public boolean isLocalFile() {
		return type == TrackType.FILE;
	}

	/**
	 * A file bundled in the app's assets, under the playlist's folder.
	 */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote item that is opened elsewhere rather than played.
	 */
	public boolean isExternal() {
		return type == TrackType.EXTERNAL;
	}

	/**
	 * The same track: the same uri.
	 */
	public boolean isSameItem(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	/**
	 * The same track as listed: the same uri and title.
	 */
	public boolean isSameAs(AudioItem other) {
		return isSameItem(other) && (title == null ? other.title == null : title.equals(other.title));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
