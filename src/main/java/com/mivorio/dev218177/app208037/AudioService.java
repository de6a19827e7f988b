package com.mivorio.dev218177.app208037;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Clients bind it with the START action and drive it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it reports through broadcasts.
 */
public class AudioService extends Service implements PlaybackControl, AudioFocusCallback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String PRE = "com.mivorio.dev218177.app208037";
	private static final String ACTION_PLAY = PRE + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PRE + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PRE + ".audio.action.STOP";
	private static final String ACTION_NEXT = PRE + ".audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PRE + ".audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PRE + ".extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = PRE + ".extra.SEEK_TO";
	private static final String EXTRA_PLAYER_TYPE = PRE + ".extra.PLAYER_TYPE";

	PlaybackState currentState = PlaybackState.Stopped;
	private Playlist playlist;
	private int currentTrack = -1;
	private MediaPlayer player;
	private boolean streaming;
	/** Where the track being prepared starts, in ms. */
	private int startPosition;
	private int playerType;
	/** The start id of the last command, which stopSelf names so that a later start keeps the service. */
	private int lastStartId;
	private boolean active;
	private boolean autoPlay = true;
	/** Set while playback is paused for a focus loss, so that the gain resumes it. */
	private boolean pausedForFocus;
	private AudioFocusHelper focusHelper;
	/** Knows which items have a downloaded copy, and where. */
	private AudioCacheService cacheService;
	private final Handler handler = new Handler();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((AudioBinder<?>) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** Broadcasts the position once a second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		focusHelper = new AudioFocusHelper(this, this);
		bindService(new Intent(PRE + ".AudioCache.action.START").setPackage(getPackageName()), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		lastStartId = startId;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrack);
			// PLAY of the paused track without a start position resumes it.
			if (index == currentTrack && isPaused() && !intent.hasExtra(EXTRA_SEEK_TO)) {
				start();
			} else {
				play(index, intent.getIntExtra(EXTRA_SEEK_TO, storedPosition(index)));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			if (playlist.advance(Playlist.AdvanceType.MANUAL)) {
				moveTo(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			moveTo(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * A stopped service only selects the track; otherwise it plays it from the start.
	 */
	private void moveTo(int index) {
		if (currentState == PlaybackState.Stopped) {
			setTrack(index);
		} else {
			play(index, 0);
		}
	}

	private void setTrack(int index) {
		if (index != currentTrack) {
			currentTrack = index;
			Intent intent = broadcastIntent("TRACK_CHANGED");
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(intent);
			sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
		}
	}

	/**
	 * Plays the downloaded copy when the cache has one, a bundled asset from the playlist's folder,
	 * or else the uri itself: a local file, or a stream.
	 */
	private void play(int index, int position) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		storeItem(CacheItem.CacheState.STOPPED, getPosition());
		releasePlayer();
		playlist.setCurrentIndex(index);
		setTrack(index);
		startPosition = position;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String uri = item.getUri();
		try {
			streaming = false;
			if (cacheService != null && cacheService.isDownloaded(uri)) {
				player.setDataSource(cacheService.getString(uri));
			} else if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				streaming = item.isRemote();
				player.setDataSource(uri);
			}
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException e) {
			fail("Unable to play " + uri + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		if (autoPlay) {
			start();
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A track played to its end starts over next time.
		storeItem(CacheItem.CacheState.STOPPED, 0);
		currentState = PlaybackState.Stopped;
		if (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		return true;
	}

	private void start() {
		focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
		storeItem(isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
		player.start();
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause() {
		if (isPlaying()) {
			storeItem(CacheItem.CacheState.PAUSED, getPosition());
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(getPosition());
		}
	}

	/**
	 * Once stopped, the service stops itself: it goes when no screen is bound to it any more.
	 */
	private void stop() {
		storeItem(CacheItem.CacheState.STOPPED, getPosition());
		release();
		setState(PlaybackState.Stopped);
		stopSelf(lastStartId);
	}

	/**
	 * Keeps the current item's state in the cache as the screens read it, with its position when that is 0 or more.
	 */
	private void storeItem(CacheItem.CacheState state, int position) {
		if (cacheService != null && hasTrack()) {
			String uri = getCurrentItem().getUri();
			if (position >= 0) {
				cacheService.putIntItem(uri, position, state);
			} else {
				cacheService.putItem(uri, state);
			}
		}
	}

	/**
	 * Where the cache left the track: a PLAY without a start position resumes there.
	 */
	private int storedPosition(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		return (item != null && cacheService != null) ? cacheService.getInt(item.getUri()) : 0;
	}

	private void fail(String message) {
		stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(PRE + ".extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onGain() {
		if (player != null) {
			player.setVolume(1.0f, 1.0f);
		}
		if (pausedForFocus && isPaused()) {
			start();
		}
		pausedForFocus = false;
	}

	@Override
	public void onLoss(boolean canDuck) {
		if (canDuck) {
			if (player != null) {
				player.setVolume(0.1f, 0.1f);
			}
		} else if (isPlaying()) {
			pause();
			pausedForFocus = true;
		}
	}

	private void setState(PlaybackState state) {
		currentState = state;
		prepare();
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(PRE + ".extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(PRE + ".extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = broadcastIntent("POSITION_CHANGED");
		intent.putExtra(PRE + ".extra.SEEK_POSITION", position);
		intent.putExtra(PRE + ".extra.FILE", getCurrentItem().getUri());
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(PRE + ".broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Gives the playlist the service's playback state.
	 */
	public void prepare() {
		if (playlist != null) {
			playlist.setPlaybackState(currentState);
		}
	}

	public void reloadPlaylist() {
		prepare();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Frees the player and the audio focus.
	 */
	@Override
	public void release() {
		releasePlayer();
		focusHelper.abandonFocus();
		pausedForFocus = false;
	}

	/**
	 * When false, a prepared track waits paused instead of starting.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return currentState;
	}

	public boolean isPlaying() {
		return currentState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return currentState == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public boolean isPlayingLocalFile() {
		return hasTrack() && !streaming;
	}

	/**
	 * In ms, -1 when no track is prepared.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Before the track is prepared, the position is where it will start.
	 */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			startPosition = position;
		}
	}

	public AudioItem getCurrentItem() {
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
		return (item != null) ? item : AudioItem.empty();
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	public boolean hasTrack() {
		return currentState != PlaybackState.Stopped;
	}

	public String getNowPlaying() {
		return hasTrack() ? getCurrentItem().getTitle() : getString(R.string.no_track);
	}

	public int getPlayerType() {
		return playerType;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}
}
