/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a broadcast with the default category. onStartCommand runs on the main thread, so
 * ACTION_CANCEL takes effect right away by flagging the service and cancelling the current loader
 * or builder. onHandleIntent then handles queued intents one at a time and checks those flags
 * after the work. Each step records its state through setStatus in a field and in
 * SharedPreferences, so other components can poll progress through the static helpers without a
 * service instance.
 */
package com.mivorio.dev218177.app208037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2416_PlaylistManager extends IntentService {

	
	public static final String ACTION_LOAD = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.LOAD";
	
	
	public static final String ACTION_SAVE = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.SAVE";
	
	
	public static final String ACTION_EXPAND = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.EXPAND";
	
	
	public static final String ACTION_CANCEL = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.CANCEL";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Carries a parcelable Playlist, both in EXPAND and SAVE requests and in the LOADED and
	 * EXPANDED broadcasts.
	 */
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST";
	
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev218177.app208037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev218177.app208037.PlaylistManager.extra.FILENAME";
	
	
	/**
	 * This and the next three extras hold string-array resource ids that are read as parallel
	 * arrays during expansion; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev218177.app208037.PlaylistManager.extra.FILES_RES_ID";
	
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev218177.app208037.PlaylistManager.extra.TITLES_RES_ID";
	
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev218177.app208037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev218177.app208037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	public static final String EXTRA_STATUS = "com.mivorio.dev218177.app208037.PlaylistManager.extra.STATUS";
	
	
	/**
	 * Read with a default of one day; a non-positive value turns off the staleness check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev218177.app208037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * SharedPreferences file where setStatus stores the status as the enum constant's name under
	 * SETTINGS_KEY_STATUS.
	 */
	public static final String SETTINGS_PLAYLIST_MANAGER = "com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager";
	
	
	public static final String SETTINGS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads and cancels these while
	 * onHandleIntent replaces them on the worker thread for each load, save or expansion.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Last value passed to setStatus; its name goes into NOT_LOADED and ERROR broadcasts as
	 * EXTRA_STATUS.
	 */
	private volatile ManagerState status =
			ManagerState.UNKNOWN;

	/**
	 * Set by ACTION_CANCEL on the main thread and checked by onHandleIntent after each load and
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Podcast2416_PlaylistManager() {
		super("Podcast2416_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is under way the loader's state is left alone, so a save is not marked
		// cancelled on shutdown; a builder is cancelled in every case.
		if (status != ManagerState.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.State.PENDING
						|| loader.state == Playlist.PlaylistLoader.State.RUNNING) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here rather than in onHandleIntent because this runs before the
		// intent is queued, so it reaches work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and do nothing when onHandleIntent
		// reaches them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(ManagerState.LOADING);
				Playlist playlist = null;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation wins over the result: a playlist that was read successfully is
					// still dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(ManagerState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_PLAYLIST, playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						} else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(ManagerState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(ManagerState.EXPANDING);
				// Expansion copies the source playlist's metadata into a new builder and adds
				// tracks from resource arrays.
				final Playlist source = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				String sourcePlaylistId = null;
				Playlist playlist = null;
				if (source != null) {
					sourcePlaylistId = source.getId();
					final int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
							Podcast2416_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							Podcast2416_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
							Podcast2416_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// gives true; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) && intent.getBooleanExtra(
							Podcast2416_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (!cancelled) {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before build() so a cancel
							// arriving from the main thread can stop it partway.
							builder = new Playlist.PlaylistBuilder(source.getId(),
									source.getTitle());
							if (builder != null) {
								playlist = builder.setDescription(source.getDescription())
										.setPath(source.getFolder())
										.setItemClass(source.getActivityClassName())
										.setRepeatMode(source.getRepeatMode())
										.setShuffled(source.isShuffled())
										.setCurrentIndex(source.getCurrentIndex())
										.addTracks(
												res.getStringArray(filesResourceId),
												res.getStringArray(titlesResourceId),
												res.getStringArray(descriptionsResourceId),
												res.getStringArray(trackTypesResourceId))
										.build();
							}
						}
					}
					if (cancelled || (builder != null && builder.isCancelled())) {
						setStatus(ManagerState.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (playlist != null) {
							setStatus(ManagerState.EXPANDED);
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_PLAYLIST, playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(i);
							// Saving runs after the EXPANDED broadcast, so listeners get the
							// expanded playlist before the SAVED or ERROR broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(ManagerState.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(ManagerState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(ManagerState.SAVING);
				// Any null playlist or empty filename is left to savePlaylist, which reports
				// ERROR_SAVING.
				final Playlist playlist = intent.getParcelableExtra(
						EXTRA_PLAYLIST);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Returns a Playlist only when the file loads without cancellation or error and is fresh
	 * enough; every other outcome returns null and is explained by the status it sets.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		final long now;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age. With a one-day maximum (86,400,000 ms) and a timestamp
				// 1,000 ms before now, age is 1,000 and the playlist is FRESH.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& loader.state != Playlist.PlaylistLoader.State.ERROR) {
					final long age = now - loader.timestamp;
					// A non-positive maximum age means the saved playlist never goes stale.
					if (maxAgeMillisecs <= 0 ||
							(age >= 0 && age <= maxAgeMillisecs)) {
						playlist = new Playlist(loader, this);
						setStatus(ManagerState.FRESH);
					} else {
						setStatus(ManagerState.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ManagerState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ManagerState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejected input is reported at once with the current filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ManagerState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(ManagerState.SAVING);
		// Replaces any loader left by an earlier load, so a later cancel or onDestroy acts on this
		// save's loader.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.RUNNING;
				DataOutputStream os = null;
				try {
					os = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.save(os);
					loader.state = Playlist.PlaylistLoader.State.DONE;
				} catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.State.ERROR;
					throw e;
				} finally {
					if (os != null) {
						try {
							os.flush();
						} finally {
							os.close();
						}
					}
				}
				// Reached only when writing, flushing and closing all succeed.
				setStatus(ManagerState.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ManagerState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call in another component made after this
	 * returns sees the new value.
	 */
	private void setStatus(ManagerState theStatus) {
		status = theStatus;
		final SharedPreferences settings = getSharedPreferences(
				SETTINGS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTINGS_KEY_STATUS,
						theStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Without a stored key the result is UNKNOWN. valueOf throws IllegalArgumentException if the
	 * stored name matches no ManagerState constant.
	 */
	private static ManagerState readStatus(ContextWrapper context) {
		ManagerState result = ManagerState.UNKNOWN;
			final SharedPreferences settings = context.getSharedPreferences(
					SETTINGS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
			if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) {
				result =
						ManagerState.valueOf(
								settings.getString(SETTINGS_KEY_STATUS,
										ManagerState.UNKNOWN.name()));
			}
		return result;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they answer from any
	 * context even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final ManagerState theStatus =
				readStatus(context);
		return (theStatus == ManagerState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final ManagerState theStatus =
				readStatus(context);
		return (theStatus == ManagerState.LOADING ||
				theStatus == ManagerState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final ManagerState theStatus =
				readStatus(context);
		return (theStatus == ManagerState.SAVING ||
				theStatus == ManagerState.EXPANDING);
	}

	/**
	 * Load and save errors identify the request by filename and expansion errors by playlist id;
	 * either extra is left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
}
