/*
 * Holds the tracks the player walks through and where it is in them. A list comes from
 * PlaylistBuilder, which copies plain tracks and fetches each podcast feed over HTTP to turn its
 * items into episodes. PlaylistLoader saves a list as one JSON object and reads it back, and the
 * Playlist(PlaylistLoader, Context) constructor rebuilds the list from that JSON. A list also
 * crosses process and component borders as a Parcel. The audio service and the screens share one
 * list, so the index, the modes and the playback state are volatile, and the moves between tracks
 * are synchronized.
 */
package com.mivorio.dev218177.app208037;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks the player walks through, with the current index, the repeat and shuffle modes and the
 * playback state the audio service sets. The service and the screens share one instance.
 */
public class Playlist implements Parcelable {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpansionMode { MANUAL }

	/**
	 * MANUAL is the user's next; AUTOMATIC is a finished track, which follows the repeat mode.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	private String id;
	private String title;
	private String description;
	private String folder;
	private String itemClass;
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
	 */
	private volatile int currentIndex = -1;
	private volatile RepeatMode repeatMode = RepeatMode.OFF;
	private volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	// When the tracks were fetched; a saved list keeps it, so its age counts from the fetch.
	private long timestamp;

	/**
	 * Only CREATOR and PlaylistBuilder.build use this constructor, and they fill the fields
	 * directly.
	 */
	private Playlist() {
	}

	/**
	 * The playlist a loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Needs a loader whose load has parsed the file; before that its json is still null.
		final JSONObject json = loader.json;
		// A key missing from the JSON reads back as null, not as an empty string.
		id = json.optString("id", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		folder = json.optString("folder", null);
		itemClass = json.optString("itemClass", null);
		timestamp = loader.timestamp;
		final JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject o = array.optJSONObject(i);
			// Missing item fields read as "" or 0, but a missing or unknown type name makes
			// valueOf throw IllegalArgumentException.
			items.add(new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
					o.optString("date"), o.optInt("duration"), o.optString("artist"), o.optString("album"),
					o.optString("year"), AudioItem.TrackType.valueOf(o.optString("type"))));
		}
		// Runs after the items are added so the index is checked against them: a saved index of 5
		// with 3 tracks becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * True when the app defines its tracks in its resources, so its playlist is loaded or expanded.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		return context.getResources().getStringArray(R.array.Podcast2416_track_files).length > 0;
	}

	/**
	 * Makes writes made under another thread's lock visible to the caller.
	 */
	public static synchronized void synchronize() {
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The folder bundled assets sit in.
	 */
	public String getFolder() {
		return folder;
	}

	public String getActivityClassName() {
		return itemClass;
	}

	public String getActivityName() {
		// With no dot, lastIndexOf gives -1 and the whole name is returned: "a.b.Player" gives
		// "Player" and "Player" stays "Player".
		return (itemClass == null) ? "" : itemClass.substring(itemClass.lastIndexOf('.') + 1);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// Any index outside the list, -1 included, gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return (item == null) ? null : item.getUri();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// With 3 tracks, 2 is kept, while 3 and -7 both become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * True when the index is the current track, the one the player plays.
	 */
	public boolean isPlayableAt(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Moves to the track to play next. Returns true when there is one.
	 */
	public synchronized boolean advance(AdvanceType type) {
		// With 3 tracks at index 2, AUTOMATIC under OFF returns false and stays at 2, AUTOMATIC
		// under ALL_TRACKS goes to 0, and MANUAL always wraps to 0. From -1 any advance goes to 0.
		if (items.isEmpty())
			return false;
		// A finished track under ONE_TRACK keeps its index, so the same track plays again; the
		// result is false only when nothing is current.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return isValidIndex(currentIndex);
		int next = currentIndex + 1;
		if (next >= items.size()) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
				return false;
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Moves back one track, from the first to the last.
	 */
	public synchronized boolean previous() {
		if (items.isEmpty())
			return false;
		// From the first track, or from no current track (-1), this wraps to the last: with 3
		// tracks, 0 becomes 2.
		currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
		return true;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
	}

	public boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	public AudioService.PlaybackState getPlaybackState() {
		return playbackState;
	}

	public AudioService.PlaybackState getState() {
		return playbackState;
	}

	public void setPlaybackState(AudioService.PlaybackState state) {
		playbackState = state;
	}

	/**
	 * The same list: the same id, whatever its tracks.
	 */
	public boolean matches(Playlist other) {
		// A list without an id never matches, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same list, holding every track of the other.
	 */
	public boolean contains(Playlist other) {
		if (!matches(other))
			return false;
		// Tracks are compared with isSameItem through indexOf, so the order of the tracks doesn't
		// matter.
		for (AudioItem item : other.items) {
			if (indexOf(item) == -1)
				return false;
		}
		return true;
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel exactly. The enums travel
		// as their names.
		out.writeString(id);
		out.writeString(title);
		out.writeString(description);
		out.writeString(folder);
		out.writeString(itemClass);
		out.writeTypedList(items);
		out.writeInt(currentIndex);
		out.writeString(repeatMode.name());
		out.writeString(shuffleMode.name());
		out.writeString(playbackState.name());
		out.writeLong(timestamp);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel in) {
			final Playlist p = new Playlist();
			// Reads the fields in the order writeToParcel wrote them. A change to one side has to
			// be made to the other.
			p.id = in.readString();
			p.title = in.readString();
			p.description = in.readString();
			p.folder = in.readString();
			p.itemClass = in.readString();
			// Fills the final items list in place, since it can't be reassigned.
			in.readTypedList(p.items, AudioItem.CREATOR);
			p.currentIndex = in.readInt();
			// valueOf throws if the parcel holds a name this enum doesn't have.
			p.repeatMode = RepeatMode.valueOf(in.readString());
			p.shuffleMode = ShuffleMode.valueOf(in.readString());
			p.playbackState = AudioService.PlaybackState.valueOf(in.readString());
			p.timestamp = in.readLong();
			return p;
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};

	/**
	 * Builds a playlist: from a Context (the app's template, no tracks) or from an id and title with
	 * tracks. Building expands the tracks: a podcast feed track is fetched and each feed item with
	 * an enclosure becomes an episode; other tracks stay as they are.
	 */
	public static class PlaylistBuilder {
		private Context context;
		private String id;
		private String title;
		private String description;
		private String folder;
		private String itemClass;
		private ExpansionMode expansionMode = ExpansionMode.MANUAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private int currentIndex = -1;
		/**
		 * Empty by default, so building without addTracks gives a list with no tracks. The other
		 * arrays stay null, but the build loop never reads them.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * Volatile because cancel is called from another thread while build runs.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		/**
		 * The feed connection in use, kept so cancel can disconnect it and break a blocked read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			this.context = context;
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder setPath(String path) {
			folder = path;
			return this;
		}

		public PlaylistBuilder setContext(Context context) {
			this.context = context;
			return this;
		}

		public PlaylistBuilder setExpansionMode(ExpansionMode mode) {
			expansionMode = mode;
			return this;
		}

		public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
			shuffleMode = mode;
			return this;
		}

		public PlaylistBuilder setRepeatMode(RepeatMode mode) {
			repeatMode = mode;
			return this;
		}

		public PlaylistBuilder setItemClass(String className) {
			itemClass = className;
			return this;
		}

		public PlaylistBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public PlaylistBuilder setShuffled(boolean shuffled) {
			return setShuffleMode(shuffled ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
		}

		public PlaylistBuilder setCurrentIndex(int index) {
			currentIndex = index;
			return this;
		}

		/**
		 * The four arrays are read in parallel by index, so titles, descriptions and types must
		 * each be at least as long as files.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
			// Copied to a local first, because fetchFeed can set the field to null between the
			// check and the disconnect.
			final HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		/**
		 * Returns the playlist, or null when a feed can't be fetched or the build is cancelled.
		 */
		public Playlist build() {
			// A builder cancelled before it starts returns null without ever reaching RUNNING.
			if (isCancelled())
				return null;
			state = PlaylistLoader.State.RUNNING;
			final Playlist p = new Playlist();
			// Without an id, the folder serves as the id, and matches compares lists by it.
			p.id = (id != null) ? id : folder;
			// The app's label is used only when no title was given and a context is there to load
			// it.
			p.title = (title != null || context == null) ? title
					: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			p.description = description;
			p.folder = folder;
			p.itemClass = itemClass;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			// The build time; a loader made from this list saves it, so the list's age counts from
			// this fetch.
			p.timestamp = System.currentTimeMillis();
			for (int i = 0; i < files.length; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type == AudioItem.TrackType.PODCAST) {
					// Checks for a cancel again, because a cancel can come after a feed was
					// fetched in full. Episodes are added in feed order, at the position of their
					// feed track.
					if (!fetchFeed(files[i], p.items) || isCancelled()) {
						// A cancel keeps CANCELLED; only a real failure becomes ERROR.
						if (!isCancelled())
							state = PlaylistLoader.State.ERROR;
						return null;
					}
				} else {
					// Plain tracks have no date, duration or tags: they get "" and 0 for each.
					p.items.add(new AudioItem(files[i], titles[i], descriptions[i], "", 0, "", "", "", type));
				}
			}
			// Checked against the expanded list. If a feed gives 10 episodes, index 4 stays valid
			// even with only 2 track files.
			p.setCurrentIndex(currentIndex);
			state = PlaylistLoader.State.DONE;
			return p;
		}

		private boolean fetchFeed(String url, List<AudioItem> episodes) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				// Published before the cancel check, so a cancel that comes after this line can
				// disconnect it, and one that came before is caught by the check.
				connection = c;
				// getResponseCode does the request; any status other than 200 counts as a failed
				// feed.
				if (isCancelled() || c.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				final XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed tags come through under their full names, such as
				// "itunes:author", which parseFeed matches as plain strings.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(c.getInputStream(), null);
				parseFeed(parser, episodes);
				return true;
			} catch (IOException | RuntimeException e) {
				// A cancel's disconnect from another thread can break the read in progress either way.
				return false;
			} catch (XmlPullParserException e) {
				return false;
			} finally {
				// Cleared before the disconnect so a later cancel doesn't disconnect a connection
				// that is already closed.
				connection = null;
				if (c != null)
					c.disconnect();
			}
		}

		/**
		 * Each RSS item with an enclosure becomes an episode; the channel's title is its album.
		 */
		private static void parseFeed(XmlPullParser parser, List<AudioItem> episodes)
				throws XmlPullParserException, IOException {
			// The album is the first title met outside any item, which is the channel's title in a
			// feed whose channel title comes first.
			String album = null;
			String title = "", text = "", date = "", artist = "", uri = null;
			int duration = 0;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				final String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						inItem = true;
						// Reset at each item so one episode's fields never carry over to the next.
						title = text = date = artist = "";
						uri = null;
						duration = 0;
					} else if (!inItem) {
						if ("title".equals(name) && album == null)
							album = parser.nextText();
					} else if ("enclosure".equals(name)) {
						// With namespaces off, the attribute is looked up with a null namespace.
						uri = parser.getAttributeValue(null, "url");
					} else if ("title".equals(name)) {
						title = parser.nextText();
					} else if ("description".equals(name)) {
						text = parser.nextText();
					} else if ("pubDate".equals(name)) {
						date = parser.nextText();
					} else if ("author".equals(name) || "itunes:author".equals(name)) {
						artist = parser.nextText();
					} else if ("itunes:duration".equals(name)) {
						duration = parseDuration(parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					// Items without an enclosure URL are skipped. The pubDate is passed as both
					// the date and the year.
					if (uri != null)
						episodes.add(new AudioItem(uri, title, text, date, duration, artist,
								album == null ? "" : album, date, AudioItem.TrackType.URL));
				}
			}
		}

		/**
		 * Seconds from "3600", "59:59" or "1:00:00".
		 */
		private static int parseDuration(String value) {
			int seconds = 0;
			try {
				// "1:02:03" gives 1, then 1*60+2=62, then 62*60+3=3723. Any part that isn't a
				// number, an empty string included, gives 0.
				for (String part : value.trim().split(":"))
					seconds = seconds * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Reads a saved playlist from a file, or writes one. The file is the playlist as JSON with the
	 * time its tracks were fetched.
	 */
	public static class PlaylistLoader {

		public enum State { PENDING, RUNNING, CANCELLED, DONE, ERROR }

		/**
		 * Public and volatile so another thread can set CANCELLED while load runs.
		 */
		public volatile State state = State.PENDING;
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			playlist = null;
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			// Carries over the list's fetch time, so a save keeps its original age.
			timestamp = playlist.timestamp;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a file that isn't a playlist
		 * ends in ERROR.
		 */
		public void load(Context context, String filename) throws IOException {
			// Opened before the state changes, so a missing file throws FileNotFoundException and
			// leaves the state at PENDING.
			final InputStream in = context.openFileInput(filename);
			// Only PENDING moves to RUNNING, so a cancel set beforehand is kept.
			if (state == State.PENDING)
				state = State.RUNNING;
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				// A cancel stops the read early. The bytes read so far are still parsed, but
				// CANCELLED stays, since only RUNNING is replaced.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				// Decoded as UTF-8, the encoding save writes.
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp throws JSONException here and ends in ERROR, like a
				// file that isn't JSON at all.
				timestamp = json.getLong("timestamp");
				if (state == State.RUNNING)
					state = State.DONE;
			} catch (JSONException e) {
				if (state == State.RUNNING)
					state = State.ERROR;
			} finally {
				in.close();
			}
		}

		/**
		 * Needs a loader built from a playlist, since the no-argument constructor leaves playlist
		 * null. Writes the whole object as raw UTF-8 bytes, with no length in front, for load to
		 * read to the end of the file.
		 */
		public void save(DataOutputStream os) throws IOException {
			try {
				// These keys are the ones the Playlist(PlaylistLoader, Context) constructor reads
				// back; the repeat mode, shuffle mode and playback state are not saved.
				final JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("folder", playlist.folder).put("itemClass", playlist.itemClass)
						.put("currentIndex", playlist.currentIndex);
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
							.put("description", item.getDescription()).put("date", item.getDate())
							.put("duration", item.getDuration()).put("artist", item.getArtist())
							.put("album", item.getAlbum()).put("year", item.getYear())
							.put("type", item.getType().name()));
				}
				os.write(o.put("items", array).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Wrapped so that callers have only IOException to handle.
				throw new IOException(e);
			}
		}
	}
}
