package com.mivorio.dev218177.app208037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast2416 extends SherlockListActivity implements View.OnClickListener {
	
	// Theme index.
	//
	int themeIndex = -1;
	
	// Are ads enabled for this activity?
	//
	private boolean adsEnabled = true;
	
	// Toast used for live notification messages.
	//
	private Toast toast = null;
		
	// The last list scroll state.
	//
	private Parcelable listState;
	
	// The playlist.
	//
	private Playlist playlist;
	
	// Is the audio service bound to this activity?
	//
	private boolean audioServiceBound = false;
	
	// Are we in the process of binding to the audio service?
	//
	private boolean audioServiceBinding = false;
	
	// A proxy reference to the audio service for binding.
	//
	private AudioService audioService;
	
	// Is the audio cache service bound to this activity?
	//
	private boolean audioCacheBound;
	
	// Are we in the process of binding to the cache service?
	//
	private boolean audioCacheBinding;
	
	// A proxy reference to the audio cache service for binding.
	//
	private AudioCacheService audioCacheService;
	
	// Menu items.
	//
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	// Receivers for service broadcast data.
	//
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// Available downloaded files.
	//
	private CacheStore cacheListing;
	
	// Are we retaining this instance through a configuration change?
	//
	private boolean retainingInstance;
	
	// Need to refresh action flag.
	//
	private boolean refreshPending;
	
	// Is the playlist loaded and expanded through the playlist manager?
	//
	private boolean playlistExpandable;
	
	// Reference to the Refresh menu item so we can dynamically change the display to show progress.
	//
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	
	// Offset added to list positions to get the playlist index.
	//
	private int positionOffset;
	
	// Are we currently showing the track info dialog?
	//
	boolean showingTrackInfo;
	
	// Views for the track info dialog.
	//
	private View trackInfoView;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoUrl;
	
	// Remember track info scroll position through state changes.
	//
	int trackInfoScrollY;
	
	// Most recent retrieved audio item.
	//
	AudioItem pendingTrackInfoItem;
	
	// UI thread handler for future actions.
	//
	private final Handler uiHandler = new Handler();
	
	// Indicates if any delayed blinking is currently on.
	//
	private boolean blinkOn = false;
	
	// Timer that blinks the current time display.
	//
	private PeriodicTaskRunner blinkTimer = new PeriodicTaskRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
		
	});
	
	// Task used to retrieve track metadata from a local or remote source.
	//
	Cancellable trackInfoTask;
	
	
	// Views that would be recreated every Activity instance.
	//
	private View footerView;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	
	// Status text set by a service-initiated error or other event.
	//
	private String statusText;
	
	// Play use mode.
	//
	private PlayMode playbackMode = PlayMode.STREAM;
	
	// Task used for loading and checking the current download status of
	// each item in the playlist.
	//
	private CacheRefreshTask cacheLoadTask;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the content view.
		//
		setContentView(R.layout.audio_list);
		
		// Initialize analytics.
		//
		AnalyticsHelper.initTracking(this);
		
		// Initialize theme.
		//
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}
		
		// Initialize action bar view.
		//
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.setBackground(actionBar, themeIndex);
		}
		
		// Setup a context menu for the list.
		//
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(0x7F333333);
		}
		
		// Recover any instance state.
		//
		boolean wasShowingAnything = false;
		if (savedInstanceState != null) {
			
			// Recover dialog states.
			//
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Is there an audio item waiting for further info?
			//
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				wasShowingAnything = true;
			}
			
			// Recover track info details.
			//
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Recover status text.
			//
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
			
		// See if the playlist manager is already running.
		//
		boolean isExpanding = Podcast2416_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				
				// Start the expansion service, use automatic expansion time if no state was being saved by the OS.
				//
				refreshPending = true;
				long maxAge = (!showingTrackInfo && !wasShowingAnything) ? DateUtils.DAY_IN_MILLIS : 0;
				Intent intent = new Intent("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.LOAD", null,
						this, Podcast2416_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.FILENAME", "Podcast2416_playlist.json");
				intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				
				// Lastly, just create a new playlist.
				//
				playlist = new Playlist.PlaylistBuilder(this)
					.setPath("Podcast2416/podcast_playlist_208037_218177_2416")
					.setContext(this)
					.setExpansionMode(Playlist.ExpansionMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setItemClass("com.mivorio.dev218177.app208037.Podcast2416_Episode")
					.build();
				
				// Setup the adapter.
				//
				setupListView(listView);
			}
		}
		else {
			
			// Setup defaults if the activity is state-created but the service from state is running.
			//
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}
			
			// Show progress for manager if expanding.
			//
			if (Podcast2416_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Allow the user to change the media volume while this activity has focus.
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Register life cycle handler.
		//
		AppLifecycleHelper.register(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start tracking how long the activity is open.
		//
		SessionTracker.start(this);
		
		// Update the action bar theme.
		//
		ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);
		
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		
		// Get the play mode now in case it changed while we were not focused.
		//
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// Start the service if not bound.
		//
		bindAudioService();
		
		// Start the cache service if not running.
		//
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.START");
			bindService(cacheServiceIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Initialize the cache service broadcast filter, if needed.
		//
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, filter);
			}
		}
		
		// Initialize the audio service broadcast filter, if needed.
		//
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev218177.app208037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev218177.app208037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev218177.app208037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev218177.app208037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Initialize set ringtone broadcast filter, if needed.
		//
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev218177.app208037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Initialize the playlist manager broadcast filter, if needed.
		//
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Record the start of this screen.
		//
		AnalyticsHelper.trackScreen(this, "Podcast");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore list state.
		//
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the list position and the playback state.
		//
		savePlaybackState();
		
		// This is onPause(), so we are not retaining this instance.
		//
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save this playlist.
		//
		if (playlistExpandable && !Podcast2416_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel the cache load task if running.
		//
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		// Unbind from audio service and playlist.
		//
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		
		// Unbind from the cache service.
		//
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		
		// Unregister broadcast receivers.
		//
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleanup views.
		//
		trackTitleView = null;
		progressBar = null;
		
		// Ensure no animations are left in the action bar.
		//
		hideRefreshProgress();
		
		// Record the stop of this activity to our analytics.
		//
		AnalyticsHelper.stopActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancel any ongoing track metadata retrievals.
		//
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// And remove references to activity so it can be garbage collected.
		//
		audioService = null;
		
		// Cleanup list item images.
		//
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// We are passing this object on.
		//
		retainingInstance = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Push back the listState.
		//
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// Check for any open dialogs, remember any current data.
		//
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {			
			
			// Remember track info scroll position.
			//
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh action.
		//
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// And status text if it was being shown.
		//
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Recover the old listState.
		//
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * This will start the playlist generator service to expand this playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.EXPAND", null,
				this, Podcast2416_PlaylistManager.class);
		
		Playlist templatePlaylist = new Playlist.PlaylistBuilder(this)
			.setPath("Podcast2416/podcast_playlist_208037_218177_2416")
			.setExpansionMode(Playlist.ExpansionMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setItemClass("com.mivorio.dev218177.app208037.Podcast2416_Episode")
			.build();
		if (templatePlaylist != null) {
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST", templatePlaylist);
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast2416_track_files);
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast2416_track_titles);
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast2416_track_descriptions);
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast2416_track_types);
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.FILENAME", "Podcast2416_playlist.json");
			intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// Show the progress icon while waiting for the playlist to arrive.
			//
			showRefreshProgress();
		}
		else {
			
			// If something goes wrong try and setup the list view from any data we have so far.
			//
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupListView(getListView());
		}
	}
	
	/**
	 * Sets up the ListView.
	 */
	private void setupListView(final ListView listView) {
		if (listView != null) {
			
			// Put in the ad header if no one else has.
			//
			if (listView.getAdapter() == null && adsEnabled) {
				View adView = AdHelper.createAdView(getLayoutInflater());
				if (adView != null) {
					getListView().addHeaderView(adView);
					positionOffset--;
				}
				
			}
			
			// Remove any previous footer.
			//
			if (footerView != null) {
				listView.removeFooterView(footerView);
				footerView = null;
			}
			if (adsEnabled) {
				ViewTreeObserver vto = listView.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							DisplayMetrics dm = new DisplayMetrics();
							if (playlist != null) {
								
								// Check whether we will scroll past view pane sized.
								//
								getWindowManager().getDefaultDisplay().getMetrics(dm);
								TypedValue typedValue = new TypedValue();
								getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
								int estimatedHeightPixels = (int)typedValue.getDimension(dm);
								if (estimatedHeightPixels > 0) {
									int estimatedPaneSize = getListView().getMeasuredHeight() / estimatedHeightPixels;
									if (playlist.size() > (1 + 4) &&
										playlist.size() > (1 + estimatedPaneSize)) {
										if (adsEnabled) {
											footerView = AdHelper.createAdView(getLayoutInflater());
											if (footerView != null) {
												getListView().addFooterView(footerView);
											}
										}
									}
								}
								
								getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
						
					});
				}
			}
			
			// Create the adapter if it doesn't exist yet, otherwise update it.
			//
			if (getListAdapter() == null) {
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService));
			}
			else {
				PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			
			// Reload the saved index data.
			//
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	/**
	 * Starts playing a track of the playlist.
	 * 
	 * @param index
	 */
	private void playTrack(int index) {
		
		// Make the track the current one of the playlist.
		//
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Get the current playlist item.
		//
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		
		// Check that the audio service is running.
		//
		if (item != null && audioService != null) {
			
			// Pass over the most recent playlist.
			//
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setActive(true);
			
			// Start processing the tracks by sending the track event to the service.
			//
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", index);
		
			if (audioCacheService != null) {
				// Resume from the stored position, if any.
				int seekPosition = audioCacheService.getInt(item.getUri());
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev218177.app208037.extra.SEEK_TO", seekPosition);
				}
			}
			
			// Send to the service.
			//
			startService(intent);

			trackTitleView = null;
					
			// Bind to the service if not already bound.
			//
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		int actualPosition = positionOffset + position;
		if (actualPosition >= 0) {
			Intent intent = new Intent(this, Podcast2416_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", actualPosition);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Sets the repeat mode for the playlist and the service.
	 * 
	 * @param mode
	 * @param message
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		// Set the repeat mode in the service.
		//
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Record the repeat mode with the playlist.
		//
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Save repeat mode to settings.
		//
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev218177.app208037.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show a message if one was given.
		//
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Merges several sources of the shuffle mode.
	 * 
	 * @return	The most likely Shuffle Mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Saves the savable state of this activity.
	 */
	private void savePlaybackState() {
		
		// Save the last list view position.
		//
		int index = getListView().getFirstVisiblePosition();
		View indexView = getListView().getChildAt(0);
		int top = (indexView == null) ? 0 : indexView.getTop();
		
		// Persist item position.
		//
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Save the current play state.
				//
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// Commit changes.
				//
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Setup the share action.
		//
		if (shareMenuEnabled) {
			
			// Action provider.
			//
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				// Setup the action.
				//
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		}
		else {
			
			// Just remove the menu item.
			//
			menu.removeItem(R.id.share);
		}
		
		// Informational items.
		//
		ActionBarHelper.inflateExtras(inflater, menu);
		
		// Set the refresh action item if needed.
		//
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
		
			// Remove the refresh item.
			//
			menu.removeItem(R.id.refresh);
			
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Setup show current track.
		//
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean same = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(same && index != -1);
			}
			else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Check activity-specific menu items.
		//
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.stop:			// Stop		 	
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction()));
				}
				consumed = true;
				break;

			case R.id.preferences:	// Preferences
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				consumed = true;
				break;
			
			case R.id.refresh:		// Refresh
				savePlaybackState();
				expandPlaylist();
				AnalyticsHelper.sendEvent("Podcast", "Refresh", "Podcast2416");
				AnalyticsHelper.logEvent("Podcast", "Refresh", null);
				consumed = true;
				break;
				
			case R.id.share:
				startActivity(buildShareIntent());				
				consumed = true;
				break;
				
			case R.id.shuffle_mode_on:
				consumed = false;
				break;
				
			case R.id.shuffle_mode_off:
				consumed = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
				
			case R.id.goto_current_track:
				
				// Check if we can show the current track.
				//
				boolean show = false;
				if (playlist != null && audioService != null) {
					boolean same = playlist.matches(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (same && index != -1) {
						show = true;
						
						// Show the current index.
						//
						Intent intent = new Intent(this, Podcast2416_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						intent.putExtra("PLAYLIST", playlist);
						startActivity(intent);
					}
				}
				if (!show) {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
		}
		
		// Check standard menu items.
		//
		if (!consumed) {
			consumed = ActionBarHelper.onItemSelected(this, item);
		}
		
		// Let parent method proceed in case of previous unknown intents.
		//
		return consumed || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true if the current playlist is being played.
	 * 
	 * @return
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Setup basic handler for AdapterViews.
		//
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Setup the list item context menu.
		//
		int actualIndex = positionOffset + info.position;
		if (playlist != null && playlist.isValidIndex(actualIndex)) {
			AudioItem item = playlist.getItem(actualIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.getUri())) {
					
					CacheItem.CacheState ct;
					boolean canDownload = true;
					String uri = item.getUri();
					if (audioCacheService != null) {
						ct = audioCacheService.getItemType(uri);
						if (ct == CacheItem.CacheState.QUEUED ||
							ct == CacheItem.CacheState.DOWNLOADING ||
							ct == CacheItem.CacheState.DOWNLOADED ||
							ct == CacheItem.CacheState.PLAYING) {
							canDownload = false;
						}
					}
					if (canDownload) {
						if (audioCacheService.getItemType(item.getUri()) != CacheItem.CacheState.STREAMING) {
							menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
						}
						menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
					}
					
					boolean canCancel = false;
					uri = item.getUri();
					if (audioCacheService != null) {
						ct = audioCacheService.getItemType(uri);
						if (ct == CacheItem.CacheState.DOWNLOADING) {
							canCancel = true;
						}
					}
					if (canCancel) {
						menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
					}

					boolean canStream = true;
					uri = item.getUri();
					if (audioCacheService != null) {
						ct = audioCacheService.getItemType(uri);
						if (ct == CacheItem.CacheState.STREAMING || ct == CacheItem.CacheState.DOWNLOADING ||
							ct == CacheItem.CacheState.DOWNLOADED || ct == CacheItem.CacheState.PLAYING) {
							canStream = false;
						}
					}
					if (canStream) {
						menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
					}

					boolean playingThis = false;
					if (audioService != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							playingThis = playlist.isPlayableAt(actualIndex);
						}
					}
					if (playingThis && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
					}
					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
					
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
					}
				}
				else {
					boolean playingThis = false;
					if (audioService != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							playingThis = playlist.isPlayableAt(actualIndex);
						}
					}
					AudioService.PlaybackState state = playlist.getPlaybackState();
					if (!playingThis || state != AudioService.PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
					}
					if (playingThis) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)  {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
					}	
					if (item != null && audioCacheService.isDownloaded(item.getUri())) {
						menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
					}
				}
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean consumed = false;
		
		int pressedPosition = item.getItemId();
		if (pressedPosition != -1) {
			
			int actualPosition = positionOffset + pressedPosition;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						setAsRingtone(actualPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						setAsRingtone(actualPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						setAsRingtone(actualPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(actualPosition);
							if (audioItem != null) {
								String message = buildTrackDescription(audioItem);
								if (message.length() == 0) {
									String appName = ActionBarHelper.getThemeName(this, themeIndex);
									message = getString(R.string.listening_to) + " " + appName;
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(actualPosition);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(actualPosition);
						if (playlistItem != null) {
							if (playlistItem.isDownloadable()) {
								if (!playlistItem.getType().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(playlistItem.getUri(), false, true);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DOWNLOAD");
										intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", playlistItem.getUri());
										intent.putExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", true);
										startService(intent);
									}
									AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast2416");
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(actualPosition);
						if (playlistItem != null) {
							if (playlistItem.isDownloadable()) {
								if (!playlistItem.getType().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(playlistItem.getUri(), false, false);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DOWNLOAD");
										intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", playlistItem.getUri());
										intent.putExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem playlistItem = playlist.getItem(actualPosition);
							if (playlistItem != null) {
								audioCacheService.cancelDownload(playlistItem.getUri());
							}
						}
					}
					break;
				case 14:
					playTrack(actualPosition);
					
					AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast2416");
					break;
				case 15:
					playTrack(actualPosition);
					
					AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast2416");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist());
						if (playingThis && playlist.isPlayableAt(actualPosition)) {
							audioService.prepare();
							audioService.setActive(true);
							startService(new Intent(audioService.getPauseAction()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist());
						if (playingThis && playlist.isPlayableAt(actualPosition)) {
							audioService.prepare();
							audioService.setActive(true);
							startService(new Intent(audioService.getStopAction()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist());
						if (playingThis && playlist.isPlayableAt(actualPosition)) {
							audioService.prepare();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(actualPosition);
								audioCacheService.putInt(uri, 0);
							}
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							if (audioCacheService != null) {
								String uri = playlist.getUri(actualPosition);
								audioCacheService.putInt(uri, 0);
								
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(actualPosition);
						if (playlistItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(playlistItem.getUri());
							}
							else {
								Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DELETE");
								intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", playlistItem.getUri());
								startService(intent);
							}
							
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			consumed = true;
		}
		else {
			consumed = super.onContextItemSelected(item);
		}
		
		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {

			case 0:
				dialog = DialogFactory.create(this);
				break;
				
			case 2:
				// Show info on the current track.
				//
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Set the showingTrackInfo member.
							//
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							
							// Set the showingTrackInfo member.
							//
							showingTrackInfo = false;
						}
						
					});
				dialog = builder.create();
				break;
				
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							
							// Stop the running metadata task.
							//
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							// Remove dialog.
							//
							removeDialog(3);
						}
					}
					
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// See if it is our track info dialog.
		//
		if (id == 2) {
			
			// Initialize the track info dialog.
			//
			if (showingTrackInfo && trackInfoView != null) {
				
				// Track Title.
				//
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.no_title));
					}
				}
				
				// Track Artist info.
				//
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			
				// Track album info.
				//
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Track Year info.
				//
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			
				// Shoutcast / Online Radio info.
				//
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Track Description info.
				//
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			
			// Retrieve track metadata if the audio item is set.
			//
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					
					pendingTrackInfoItem = audioItem;
					
					// Setup for monitor task.
					//
					StreamInfoDialogCallback trackMetadataCallback = new StreamInfoDialogCallback(this, audioItem);
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackMetadataCallback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { audioItem.getUri() });
				}
				else {
					
					pendingTrackInfoItem = audioItem;
	
					// Setup for monitor task.
					//
					MetadataDialogCallback trackMetadataCallback = new MetadataDialogCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoadTask fileTask = new MetadataLoadTask(trackMetadataCallback);
						trackInfoTask = fileTask;
						try {
							// Base folder on playlist.
							//
							String path = audioItem.getUri();
							
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} 
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new TitleOnlyDialogRunnable(this, audioItem));
							}
						}
					}	
					else {
						DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(trackMetadataCallback);
						trackInfoTask = downloadTask;
						downloadTask.execute(new String[] { audioItem.getUri() });
					}
					
				}
			}
			else {
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorToast(this));
				}
				AnalyticsHelper.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}
	
	// Steps of the track info callbacks: the task has ended, the dialog shows the url as the
	// description, the item no longer waits.
	//
	void clearTrackInfoTask() { trackInfoTask = null; }
	void useUrlAsTrackInfoDescription() { trackInfoDescription = trackInfoUrl; }
	void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Asks the SetRingtoneService to set the current track as 
	 * the device ringtone.
	 * 
	 * @param position		The current position in the playlist that is to be set as a ringtone.
	 * @param ringtoneType	The type of ringtone to be used.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.getType().isLiveStream()) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev218177.app208037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev218177.app208037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev218177.app208037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the ringtone type name based on type constant.
	 * 
	 * @param typeId	The ringtone type constant.
	 * @return			The type name.
	 * @throws IllegalArgumentException if the type is invalid.
	 */
	private String getRingtoneTypeName(int typeId) {
		String name = "";
		switch (typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		
		return name;
	}
	
	/**
	 * Builds a share intent describing the currently playing track.
	 */
	private Intent buildShareIntent() {
		
		String message = "";
		if (audioService != null && audioService.hasTrack()) {
			
			// Format the "now playing" line.
			//
			String nowPlaying = audioService.getNowPlaying();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String noTrack = getString(R.string.no_track);
				if (!nowPlaying.equals(noTrack)) {
					message = getString(R.string.listening_to) + " " + nowPlaying;
				}
			}
			
			// Now add the playable item info.
			//
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			message = buildTrackDescription(currentItem);
		}
		
		// If we are missing basic data, add a generic message.
		//
		if (message.length() == 0) {
			String appName = ActionBarHelper.getThemeName(this, themeIndex);
			message = getString(R.string.listening_to) + " " + appName;
		}
		
		// Build a valid share intent.
		//
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		return shareIntent;
	}
	
	/**
	 * Returns a full description of the audio item to be used in a
	 * sharing intent.
	 * 
	 * @param item The AudioItem to describe.
	 * 
	 * @return The description, or an empty string.
	 */
	private String buildTrackDescription(AudioItem item) {

		String message = "";
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				message = listeningTo + " " + title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += (", " + album);
						}
						if (hasYear) {
							String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							message += (", " + displayYear);
						}
					}
					else if (hasAlbum) {
						message += album;
						if (hasYear) {
							String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							message += (", " + displayYear);
						}
					}
					else if (hasYear) {
						String displayYear = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						message += displayYear;
					}
					message += ")";
				}
				
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
			else {
				String itemName = item.getUri();
				if (itemName != null && itemName.length() > 0) {
					message = listeningTo + " " + item.getUri();
				}
			}
		}
		
		return message;
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {				
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					
					Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
				
					startService(intent);
			
					// Fire off the analytics event.
					//
					AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast2416");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				boolean playingThis = isPlayingThisPlaylist();
				if (playingThis) {
					Intent intent = new Intent(audioService.getPreviousAction());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				boolean playingThis = isPlayingThisPlaylist();
				if (playingThis) {
					Intent intent = new Intent(audioService.getNextAction());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				
				Playlist.ShuffleMode shuffleMode;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, "Repeat is off.");
						break;
					default:
						break;
				}
			}
		}
	}
	
	// Timed update for progress bar.
	//
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			AudioService service = audioService;
			if (service != null) {
			
				// Update the current position.
				//
				SeekBar bar = progressBar;
				if (bar != null) {
					int position = service.getPosition();
					if (position != -1) {
						bar.setMax(service.getDuration());
						bar.setProgress(position);
					
						// Update time display.
						//
						String time = TimeFormat.formatMillis(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(time);
						}
					}
					else {
						
						// Reset progress bar and time.
						//
						bar.setProgress(position);
						String time = "0:00";
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(time);
						}
					}
		
					// Continue in a second if still playing.
					//
					if (service.isPlaying()) {
						bar.postDelayed(this, 1000);
					}
				}
			}
		}
		
	};
	
	/**
	 * Shows the indeterminate progress on the refresh action, or remembers to show it once the action exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the progress on the refresh action.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Saves the current playlist to disk.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.action.SAVE", null,
				this, Podcast2416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.FILENAME", "Podcast2416_playlist.json");
		intent.putExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	/**
	 * Updates the visible text version of service error status.
	 * 
	 * @param status	Status text to show.
	 */
	private void showStatusText(String status) {
		
		// Save text in case we are killed while displaying an error message.
		//
		statusText = status;
		
		// Show status text.
		//
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	// Services are started and bound within this app's package.
	//
	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service.setPackage(getPackageName()));
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return super.bindService(service.setPackage(getPackageName()), conn, flags);
	}
	
	/**
	 * Checks to see if the audio service is bound, starts it if it isn't.
	 */
	private void bindAudioService() {
		
		// Start the audio service if needed.
		//
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev218177.app208037.audio.action.START");
			serviceIntent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track and repeat mode when it plays the same playlist.
	 * 
	 * @param newPlaylist	The loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.synchronize();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					// Preserve the current track on the playlist.
					//
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOf(currentItem.getUri());
							}
						}
						else {
							servicePlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				
				// Move the repeat mode from the service.
				//
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			
			// Update the service.
			//
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}
	
	/**
	 * Handles onServiceConnected and onServiceDisconnected events of the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			audioService = (AudioService)((AudioBinder)service).getService();
			audioServiceBound = true;
			
			if (playlist != null && audioService != null) {
				
				// The service playlist can be empty if the activity has never been started.
				//
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					audioService.setActive(true);
				}
				else {
					if (playlist.contains(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.prepare();
						audioService.setActive(true);
					
						// Push over the service's playlist to the adapter.
						//
						PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Refresh the download states of the playlist items.
				//
				cacheLoadTask = new CacheRefreshTask();
				if (cacheLoadTask != null) {
					cacheLoadTask.execute();
				}
			}
			
			// Invalidate the options menu so the menu items can initialize.
			//
			invalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};
	
	/**
	 * Handles onServiceConnected and onServiceDisconnected events of the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((AudioBinder)service).getService();
			audioCacheBound = true;
			
			audioCacheService.switchCache("Podcast2416_cache.dat");
			
			// Reactivate the audio service if the current playlist is playing.
			//
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			
			PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
			// Refresh the download states of the playlist items.
			//
			cacheLoadTask = new CacheRefreshTask();
			if (cacheLoadTask != null) {
				cacheLoadTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheListing = null;
			
			PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
		
	};
	
	/**
	 * Locates and synchronizes the available cache items with the service.
	 * This is called on a background thread to minimize UI impact from this potentially long operation.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Initialize local variables.
			//
			boolean updated = false;
			
			// Check that we have the playlist and the service to do anything.
			//
			if (playlist == null || audioCacheService == null) {
				return updated;
			}
			
			// Check for external storage.
			//
			boolean hasStorage = false;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				hasStorage = true;
			}
			
			// Check to see if we should start downloads that are queued.
			//
			boolean queueDownloads = DownloadPolicy.isDownloadAllowed();
			
			// See if we are actually playing. If so, handle the playing item differently.
			//
			boolean playingThisList = false;
			AudioItem currentItem = null;
			if (audioService != null) {
				
				// Get the current item information.
				//
				playingThisList = playlist.matches(audioService.getPlaylist());
				if (playingThisList) {
					currentItem = audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				
				// Loop over all the items in the current playlist, reviewing the item's download state.
				//
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.getUri();
						boolean currentAudioItem = item.isSameAs(currentItem);
						
						// If the item is in the cache the item may need to be invalidated.
						//
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							boolean cacheInvalid = false;
							if (cacheItem.isDownloaded()) {
								cacheInvalid = !(hasStorage && cacheItemExists(uri));
								if (cacheInvalid) {
									audioCacheService.putBoolean(uri, false);
									updated = true;
								}
							}
							
							CacheItem.CacheState cacheState = cacheItem.getState();
							if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getType().isLiveStream()) {
									audioCacheService.download(item.getUri(), false, false);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!playingThisList || !currentAudioItem) {
									audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						
						if (playingThisList && currentAudioItem) {
							
							// Determine if this is streaming or cached.
							//
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
									updated = true;
								}
								else {
									audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							}
							else if (audioService.isPaused()) {
								audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else {
				
				// Just loop over all the items in the current playlist, reviewing the item's download state.
				//
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.getUri();
						
						// If the item is in the cache the item may need to be invalidated.
						//
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							boolean cacheInvalid = false;
							if (cacheItem.isDownloaded()) {
								cacheInvalid = !(hasStorage && cacheItemExists(uri));
								if (cacheInvalid) {
									audioCacheService.putBoolean(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			
			return updated;
		}
		
		@Override
		protected void onPostExecute(Boolean updated) {
			if (!isCancelled() && updated) {
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() { }
	}
	
	/**
	 * Returns true if the specified cache URI corresponds to a valid downloaded file.
	 * 
	 * @param uri	The cache item to check.
	 * @return		True if the cache item is available. False otherwise.
	 */
	private boolean cacheItemExists(String uri) {
		
		boolean itemExists = false;
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String filename = audioCacheService.getString(uri);
			File f = new File(filename);
			if (f.exists()) {
				itemExists = true;
			}
		}
		
		return itemExists;
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Is the service playing this playlist or none at all?
				//
				boolean playingThisList = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						playingThisList = true;
					}
				}
				
				// Modes to apply to the loaded playlist.
				//
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST");
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(playlistRepeatMode);
					playlist.setShuffleMode(playlistShuffleMode);
					
					syncServicePlaylist(playlist);
					
					// Show it.
					//
					setupListView(getListView());
					
					// Save the loaded playlist.
					//
					savePlaylist();
					
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					
					// Update all buttons.
					//
					Podcast2416.this.invalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// Need to generate the playlist.
				//
				expandPlaylist();
			}
			else if ("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Is the service playing this playlist or none at all?
				//
				boolean playingThisList = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						playingThisList = true;
					}
				}
				
				// Modes to apply to the expanded playlist.
				//
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.PLAYLIST");
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(playlistRepeatMode);
					playlist.setShuffleMode(playlistShuffleMode);
					
					syncServicePlaylist(playlist);
					
					// Show it.
					//
					setupListView(getListView());
					
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					
					// Update all buttons.
					//
					Podcast2416.this.invalidateOptionsMenu();
				}
				
				// Hide refresh progress.
				//
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Nothing to do.
			}
			else if ("com.mivorio.dev218177.app208037.Podcast2416.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev218177.app208037.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					ManagerState status = ManagerState.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				
				// Request the list view be updated.
				//
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev218177.app208037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				// Start playback on downloaded file.
				//
				String fromUri = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position = playlist.indexOf(fromUri);
					}
					if (position != -1) {
						boolean shouldAutoPlay = intent.getBooleanExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", false);
						if (shouldAutoPlay) {
							
							// Pass over the playlist.
							//
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.prepare();
								audioService.setActive(true);
							}
							
							Intent playIntent = new Intent("com.mivorio.dev218177.app208037.audio.action.PLAY");
							playIntent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.DELETED".equals(action)) {
				
				// Ensure the user knows about the delete.
				//
				String fromUri = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					
					// Only show it if the file belongs to this playlist.
					//
					if (playlist != null && playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast2416.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.LOADED".equals(action)) {
				
				// Only react to the cache of this activity.
				//
				String path = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FILENAME");
				if (path != null && path.equals("Podcast2416_cache.dat")) {
					
					// Refresh the download states of the playlist items.
					//
					cacheLoadTask = new CacheRefreshTask();
					if (cacheLoadTask != null) {
						cacheLoadTask.execute();
					}
					
					// Request the list view be updated.
					//
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			boolean playingThisList = false;
			if (isPlayingThisPlaylist()) {
				playingThisList = true;
			}
			
			if (playingThisList) {
				if ("com.mivorio.dev218177.app208037.broadcast.STATE_CHANGED".equals(action)) {
					
					// Read the state extras.
					//
					intent.getStringExtra("com.mivorio.dev218177.app208037.extra.STATE");
					intent.getIntExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 0);
					
					// Update the list.
					//
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev218177.app208037.broadcast.POSITION_CHANGED".equals(action)) {
					
					// Display the current play time.
					//
					if (progressBar != null) {
						
						int position = intent.getIntExtra("com.mivorio.dev218177.app208037.extra.SEEK_POSITION", 0);
						progressBar.setMax(audioService.getDuration());
						progressBar.setProgress(position);
					
						// Update time display.
						//
						String time = TimeFormat.formatMillis(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(time);
						}
					}
				}
				else if ("com.mivorio.dev218177.app208037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
				}
				else if ("com.mivorio.dev218177.app208037.broadcast.TRACK_CHANGED".equals(action)) {
					
				}
				else if ("com.mivorio.dev218177.app208037.broadcast.ERROR".equals(action)) {
					
					// Just show any important status.
					//
					String message = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Receives the results of setting ringtones, notification sounds and alarm sounds.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev218177.app208037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.mivorio.dev218177.app208037.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}


}
