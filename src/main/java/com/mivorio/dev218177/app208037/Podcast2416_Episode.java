/*
 * Shows one podcast episode taken from a Playlist in the launching Intent, and lets the user play,
 * pause, seek, rewind, stream, download, cancel and delete it. onStart binds an audio playback
 * service and an audio cache service and registers three broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so every handler here has to cope
 * with audioService and cacheService being null. Commands go out as service Intents or direct
 * service calls. State, position, track and download changes come back as broadcasts, which update
 * the buttons, seek bar, status text and menu items for the track chosen by the shared playlist
 * and trackIndex fields.
 */
package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.mivorio.dev218177.app208037.AudioService.PlaybackState;
import com.mivorio.dev218177.app208037.CacheItem.CacheState;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

/**
 * Extends SherlockActivity, so the ActionBar and options-menu types come from ActionBarSherlock
 * and the menu is inflated through getSupportMenuInflater, while context menus keep the platform
 * android.view.MenuItem type.
 */
public class Podcast2416_Episode extends SherlockActivity {

    // Context menu item ids.
    private static final int MENU_DOWNLOAD_PLAY = 11;
    /**
     * These context menu ids only need to differ from one another. onCreateContextMenu adds them
     * through addMenuItem, and onContextItemSelected switches on them, passing any other id to the
     * superclass.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * These four references are set in onCreateOptionsMenu and stay null until the menu is built.
     * Every method that toggles their visibility checks them for null first.
     */
    private MenuItem gotoTrackItem; // the "go to current track" menu item.
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the download receivers the first time a progress, finish, cancel or
	 * error broadcast arrives for the shown track.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Flipped on each run of blinkTask, so the current-time text alternates between visible and
	 * invisible while playback of this track is paused.
	 */
	private boolean blinkOn;
	
	/**
	 * Comes from the "PLAYLIST" Intent extra, or is swapped for the service's own instance in
	 * onServiceConnected, so that isSameInstance comparisons match what the service plays.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 when onCreate finds no matching entry in R.array.activity_classes; the action bar
	 * then shows the app name instead of a per-activity title.
	 */
	int activityIndex = -1; // The index of this activity in the array of activities.
	/**
	 * -1 means no track is shown. loadTrack sets it only after playlist.getItem returns an item,
	 * and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreate tries to inflate the ad stub; when false the stub is hidden right away.
	 */
	private boolean showAds = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item, so no share Intent is built.
	 */
	private boolean shareEnabled = false;
	/**
	 * Replaced in every onStart from PodcastPreferences. startPlayback uses it to decide whether
	 * an uncached remote item streams or downloads first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private AudioService audioService;
    /**
     * The pending flag is set before bindService returns, so a second onStart does not bind twice,
     * and onStop still unbinds a connection that has not yet reported onServiceConnected.
     */
    private boolean playerBound;
    private boolean playerBindPending;

    /**
     * Same bound and pending pair as the player connection, used for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;

    /**
     * These are non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
	
    /**
     * Created while the activity object is constructed, so it posts to the main thread. It is used
     * only for the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Single instances are kept so that updateControls can swap buttonsView's click handler
     * between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener(); 
    private PauseClickListener pauseClickListener = new PauseClickListener(); 
    
    private ImageView backgroundImage;
    private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
    private TextView statusText;

    /**
     * Runs when the playback service binds. It settles which Playlist instance both sides use,
     * then syncs the seek bar, the menu and the paused blink with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override 
        public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Cast the IBinder and get the AudioService instance.
			AudioBinder typedBinder = (AudioBinder) binder;
			// The service is read through AudioBinder.getService, so both service connections
			// expect binders of that type.
			audioService = (AudioService) typedBinder.getService();
			if (audioService != null) {
				playerBound = true;
				// Runs before the playlist decision below. If the service already plays this
				// instance and track, the seek bar switches to live position updates at once.
				setupSeekBar();
				// A playlist is set only when this activity received one. Otherwise the else
				// branch may adopt the service's playlist.
				if (playlist != null) {
					// Check whether the service already has a playlist; if so and 
					// it is the same playlist, don't reset the playlist.
					Playlist currentPlaylist = audioService.getPlaylist();
					// Check for a currently loaded playlist with items
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// No playlist is loaded yet, so set our playlist.
						audioService.setPlaylist(playlist); 
						// Called after every setPlaylist in this file, so the service works from
						// the new list before any PLAY Intent arrives.
						audioService.reloadPlaylist();
					} else {
						// When the service already holds a playlist from the same source, its
						// instance is adopted, so isSameInstance checks and getCurrentIndex reflect what
						// the service is really playing rather than this activity's copy.
						if (playlist.matches(currentPlaylist)) {
							// Use the service's playlist, assuming the loaded content matches.
							playlist = currentPlaylist;
						} else {
							// Check whether the player is actively playing content 
							// before overwriting it with our playlist.
							if (currentPlaylist.getState() != PlaybackState.Preparing && currentPlaylist.getState() != PlaybackState.Playing && currentPlaylist.getState() != PlaybackState.Paused) {
								// Replace the loaded playlist with the new one
								audioService.setPlaylist(playlist); 
								// Only a service playlist in a state other than Preparing, Playing
								// or Paused is replaced. Otherwise this activity's own copy is
								// kept and, because isSameInstance is then false, it shows the
								// track as not playing.
								audioService.reloadPlaylist();
							}
						}
					}
			        // Now that audioService is set, the menu is rebuilt so onPrepareOptionsMenu
			        // can show the "go to current track" item.
			        invalidateOptionsMenu();
					// Restarts the blink when the user comes back to a paused track. For example,
					// if track 3 was paused and the screen is reopened on track 3 with the same
					// item, the current time blinks again.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex 
							&& audioService.currentState == PlaybackState.Paused) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null) {
					    	if (playItem.isSameItem(audioService.getCurrentItem())) {
					    		startBlink();
					    	}
						}
					}
            	} else {
					// With no playlist passed in, the screen can still show what the service is
					// playing, but only if that playlist belongs to this activity class.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						// 2 is the PLAYER_TYPE value this activity puts into its own bind and PLAY
						// Intents, so only playlists started through that path are adopted.
						if (audioService.getPlayerType() == 2) {
							Class<?> activityClass = Podcast2416_Episode.this.getClass();
							String activityClassName = activityClass.getName();
							// Matches either the exact class name or any stored activity name
							// found inside this class name, so a shorter stored name that is part
							// of the full name also passes.
							if (activityClassName.equals(currentPlaylist.getActivityClassName()) || activityClassName.contains(currentPlaylist.getActivityName())) {
								playlist = currentPlaylist;
								// Shows the service's current item, so the screen opens on the
								// track that is actually playing.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and reference are cleared. The pending flag stays as it was, so
			// onStop still unbinds this connection.
			playerBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Runs when the cache service binds. It selects this activity's cache file, then fills in the
	 * status text, saved seek position and download menu that depend on it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AudioBinder typedBinder = (AudioBinder) service;
			cacheService = (AudioCacheService) typedBinder.getService();
			// Set before the null check, so onStop unbinds even when getService returned null.
			cacheBound = true;
			if (cacheService != null) {
				// The same file name is saved in onStop and matched in the LOADED broadcast, which
				// keeps this activity's saved positions and states separate from other caches.
				cacheService.switchCache("Podcast2416_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update the status text and seek bar position based on the item info.
						refreshStatus(item.getUri());
						if (audioService != null) {
							 // If the service is playing this very track, setupSeekBar and
							 // progressUpdater already drive the bar. The position saved in the
							 // cache is restored only otherwise, so it does not overwrite the live
							 // one.
							 boolean currentItem = playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex;
							 if (!currentItem) {
								restoreProgress(item.getUri());
							 }
						} else {	
							restoreProgress(item.getUri());
						}
					}
					// Download, cancel and delete items depend on cache state, which can only be
					// queried now that the cache service is bound.
					updateDownloadMenu();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
    /**
     * The runner's handler, repeatTask, delayMillis and running fields are driven directly by
     * startBlink and stopBlink. This runnable only flips the current-time text each time it is
     * run.
     */
    private PeriodicTaskRunner blinkTask = new PeriodicTaskRunner(new Runnable() {
   		@Override
   		public void run() {
   		    if (currentTimeText != null) {
   		    	// The visibility follows the flag's value from before the flip, so the first run
   		    	// after startBlink, with blinkOn false, hides the text.
   		    	if (blinkOn) {
   		    		currentTimeText.setVisibility(View.VISIBLE);
   		    	} else {
   		    		currentTimeText.setVisibility(View.INVISIBLE);
   		    	}
   		    	blinkOn = !blinkOn;
   		    }
       	}
   	});
    
    /**
     * Polls the service once a second while it is playing. It moves the bar only when the service
     * plays this playlist instance at this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onStop nulls seekBar and audioService, a run already posted does nothing and
            // does not reschedule, which ends the polling loop.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Another track or playlist still keeps the loop alive through the isPlaying
                    // check below, but the bar and time text for this track are left untouched.
                    if(playlist != null && playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex) {
                        int ms = audioService.getPosition();
                        // A position of zero or below is shown as the start, 0:00, instead of
                        // formatting that value.
                        if (ms > 0) {
                            seekBar.setProgress(ms);
                            setCurrentTime(TimeFormat.formatMillis(ms));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Rescheduling depends only on isPlaying, so a pause ends the loop.
                    // setupSeekBar restarts it when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout has to be set before any findViewById below; every later view lookup returns
        // null without it.
        setContentView(R.layout.podcast_episode_podcast2416);

        AnalyticsHelper.initTracking(this);
        
        // Create and register the play and pause click listeners.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the buttons for context menus makes a long press open the menu built in
        // onCreateContextMenu, while a short tap goes to the click listener.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        // The whole buttons row also takes long presses. updateControls later sets its click
        // handler to match the visible button.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // Get the index of the podcast activity.  
        if (activityIndex == -1) {
        	// Each entry of R.array.activity_classes is prefixed with the package name and a dot,
        	// then compared with the fixed class name. For example, an entry "Podcast2416" in
        	// package com.mivorio.dev218177.app208037 matches, and its position becomes
        	// activityIndex.
        	int position = -1;
            String[] activities = this.getResources().getStringArray(R.array.activity_classes);
            String packageName = getPackageName() + ".";
            // The loop stops at the first match. If nothing matches, position stays -1.
            for (int count = 0; count < activities.length; count++) {
            	String fqn = packageName + activities[count];
            	if ("com.mivorio.dev218177.app208037.Podcast2416".equals(fqn)) {
	            	position = count;
	            	break;
	            }
            }
            // The guard above means the lookup runs only while activityIndex is still -1; a later
            // onCreate on the same object keeps the found value.
            activityIndex = position;
        }
        
        // Setup the ActionBar/menu navigation.
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Enable the 'up' arrow on the ActionBar icon.
			ActionBarHelper.setHomeAsUpEnabled(actionBar, true);

			// A negative index would make getActivityTitle meaningless, so the app name is shown
			// instead.
			if (activityIndex >= 0) {
				// Set the name of this activity as the title in the ActionBar.
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getActivityTitle(this, activityIndex));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

        // Apply the background frosting color.
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            int backgroundColor = 0x7F333333;
            backgroundFrosting.setBackgroundColor(backgroundColor);
        }

		// If we are re-creating this from a previously saved instance, restore 
		// the track that was saved.
		if (savedInstanceState != null) {
			// onSaveInstanceState writes "Track" in every save, so this reads either a track index
			// or -1 when no track was shown.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist == null || trackIndex == -1) {
			    // do nothing
			} else {
			    loadTrack(trackIndex);
			}
		}
		
	    if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
				loadTrack(passedTrackIndex);
			}
	    }
    	
    	// Initialize the ad view, if the layout includes an admob ad.
		ViewStub adStub = (ViewStub) findViewById(R.id.ad_stub);
		// An ad is requested only when showAds is set, the screen is over 500 pixels tall, the
		// stub inflates, an AdView is found and AdHelper returns a request. Any failed step leaves
		// the stub hidden.
		if (showAds) {
			if (adStub != null) {
				boolean showAd = false;
				DisplayMetrics displayMetrics = new DisplayMetrics();
		        if (this != null) {
		        	// Show the ad only if the screen is taller than 500 pixels.
	    	    	if (this instanceof Activity) {
	        	        Display display = getWindowManager().getDefaultDisplay();
	            	    display.getMetrics(displayMetrics);
		            } else {
	    	            displayMetrics = getResources().getDisplayMetrics();
	        	    }
			        // For example, a 480 pixel tall display gives no ad, while an 800 pixel tall
			        // one does.
			        if (displayMetrics.heightPixels > 500) {
			        	showAd = true;
			        }
		        } else {
			        showAd = true;
		        }
				
    	        boolean adVisible = false;
				if (showAd) {
					float scale = 1;
					if (this != null) {
						scale = this.getResources().getDisplayMetrics().density;
					}
					// Converts 50 density-independent pixels to real pixels, rounding to the
					// nearest. With density 1.5 that is (int) 75.5, which is 75 pixels; with
					// density 2 it is (int) 100.5, which is 100.
					int minHeightLimit = (int) (50 * scale + 0.5f);
	    	        
	                if (adStub != null) {
	                	int adLayout = AdHelper.getAdLayout();
	                	adStub.setLayoutResource(adLayout);
	                	// With View.NO_ID, the inflated view keeps the id from the ad layout
	                	// itself, and that id is what is passed to AdMobBannerListener below.
	                	adStub.setInflatedId(View.NO_ID);
	                	
	                    View adViewHolder = adStub.inflate();
	                    if (adViewHolder != null) {
	                        if (minHeightLimit > 0) {
	    	        	        adViewHolder.setMinimumHeight(minHeightLimit);
	                        }
	    	        
		                    AdView adView = (AdView) adViewHolder.findViewById(R.id.adView);
		                    if (adView != null) {
		                        adView.setVisibility(View.VISIBLE);
		                        adView.setAdListener(new AdMobBannerListener(adViewHolder, adViewHolder.getId()));
		                        AdRequest adRequest = AdHelper.createAdRequest();
		                        if (adRequest != null) {
		    	                    adView.loadAd(adRequest);
		    	            	    adVisible = true;
		                        }
		                    }
	                    }
	                }
				}
		        // adVisible becomes true only after loadAd is called, so any missing view or null
		        // request hides the stub.
		        if (!adVisible) {
			        adStub.setVisibility(View.GONE);
		        }
			}
		} else {
			if (adStub != null) {
				adStub.setVisibility(View.GONE);
			}
		}
        
		// Specify to use the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	SessionTracker.start(this);
		
    	// The field survives stop and start, so the Intent extra is read only the first time or
    	// after playlist was never set.
    	if (playlist == null) {
    		Intent intent = getIntent();
    		playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
		}
		if (playlist != null) {
			// Reloading the known track refreshes all views, including the status and seek
			// position that depend on the cache.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (passedTrackIndex != -1) {
						loadTrack(passedTrackIndex);
					}
				}
			}
		}

    	// Read on every start, so a change made in PodcastPreferences applies as soon as the user
    	// returns.
    	playMode = PodcastPreferences.getPlayMode(this);

    	// BIND_AUTO_CREATE creates the playback service if it is not running. The PLAYER_TYPE
    	// extra of 2 is the same value checked in STATE_CHANGED broadcasts and in
    	// onServiceConnected.
    	if (!playerBound && !playerBindPending) {
            playerBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.START").setPackage(getPackageName());
    		intent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// The cache service is bound separately; its onServiceConnected selects the cache file and
    	// fills the cache-based views.
    	if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.START").setPackage(getPackageName());
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
    	
    	// Register broadcast receivers to handle responses from the AudioService, 
    	// the file downloader and the AudioCacheService.
	    if (audioReceiver == null) {
	    	// Playback broadcasts are handled in AudioServiceReceiver. They are received only
	    	// between onStart and onStop, because onStop unregisters the receiver.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev218177.app208037.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev218177.app208037.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev218177.app208037.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev218177.app208037.broadcast.ERROR");
	    	filter.addCategory("android.intent.category.DEFAULT");
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		registerReceiver(audioReceiver, filter);
	    	}
	    }
	    
	    // FileDownloader broadcasts carry byte progress, cancellation and errors for downloads,
	    // keyed by the FROM_URI extra.
	    if (downloaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null) {
    			registerReceiver(downloaderReceiver, filter);
    		}
		}

	    // Cache broadcasts report loading of the cache file, download start, finish, deletion,
	    // cancellation, errors and state changes for individual URIs.
	    if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev218177.app208037.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
	    }
    	
    	// audioService is still null at this point, because binding completes later on the main
    	// thread. This call only restores the seekBar reference that onStop cleared; the full
    	// setup runs again from onServiceConnected.
    	setupSeekBar();
    	
    	AnalyticsHelper.trackScreen(this, "Podcast Episode");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		// Called instead of onCreate when the activity is already running and receives a new
		// Intent.
		if (intent != null) {
			// Replacing the stored Intent means later getIntent calls, such as in onStart, read
			// the new extras.
			setIntent(intent);

			// A missing PLAYLIST extra keeps the current playlist, and a missing TRACK_INDEX keeps
			// the shown track.
			Playlist newPlaylist = (Playlist) intent.getParcelableExtra("PLAYLIST");
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Save the current music cache to the file.
    	if (cacheService != null) {
        	// Use the service reference, if it's available.
    		cacheService.saveCache("Podcast2416_cache.dat");
    	} else {
            // Call the SAVE_CACHE action to start the service 
            // (if it is not already running) and write the cache to the file.
    		Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.SAVE_CACHE").setPackage(getPackageName());
            // The file name matches the one passed to switchCache, so the positions and states
            // stored with putInt and putItem are written to the same file whether or not the cache
            // service is bound.
            intent.putExtra("com.mivorio.dev218177.app208037.extra.FILENAME", "Podcast2416_cache.dat");
            startService(intent);
    	}

    	// A bind that is still pending has to be released as well, because bindService already
    	// registered the connection.
    	if (playerBound || playerBindPending) {
    		unbindService(playerConnection); 
    		playerBound = false;
        	playerBindPending = false;
    		audioService = null;
    	}
    	
    	if (cacheBound || cacheBindPending) {
    		unbindService(cacheConnection);
    		cacheBound = false;
        	cacheBindPending = false;
    		cacheService = null;
	    }
    	
    	// Unregistering here pairs with the registration in onStart. Nulling the fields lets the
    	// next onStart register fresh receivers.
    	if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
	    if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
	    if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

	    // The blink starts again from onServiceConnected when the screen comes back paused.
	    stopBlink();

	    // Clearing these makes setStatus, showCacheState and getSeekBar look the views up again
	    // after a restart, and stops progressUpdater from rescheduling.
	    statusText = null;
	    seekBar = null;

	    AnalyticsHelper.stopActivity(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

    @Override
    public void onBackPressed() {
    	// Back button finishes the Activity.
    	finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same key. -1 is stored when no track was shown.
		outState.putInt("Track", trackIndex);
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated through the ActionBarSherlock inflater, so the menu items are ActionBarSherlock
		// MenuItem objects.
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Saved for later visibility changes from updateGotoMenuItem, updateDownloadMenu and
		// onPrepareOptionsMenu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share Intent is built once, when the menu is created, from the track shown at that
		// moment.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				// The provider keeps its record of chosen share targets in a file with the name
				// given here.
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				
				// Set the title and URI to share into the share intent.
				String sharedText = "";
				// Shared text is the listening_to string, the title, an optional bracket of
				// artist, album and date, then the item URI. For example, artist A, album B and a
				// parseable date give "<listening_to> Title (A, B, <date>) <uri>", while album B
				// alone gives "(B)".
				if (playlist != null) {
					String listeningText = getString(R.string.listening_to);
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String title = item.getTitle();
						sharedText = listeningText + " " + title;
						String artistText = item.getArtist();
						String albumText = item.getAlbum();
						String dateText = item.getDate();
						
						boolean hasArtist = artistText != null && artistText.length() > 0;
						boolean hasAlbum = albumText != null && albumText.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
							
						// A date that DateParser cannot parse is dropped from the bracket, while
						// an artist or album is still shown.
						if (hasArtist || hasAlbum || hasDate) {
							sharedText += " (";
							if (hasArtist) {
								sharedText += artistText;
								if (hasAlbum) {
									sharedText += ", " + albumText;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(dateText);
									if (parsedDate != null) {
										String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										sharedText += ", " + dateString;
									}
								}
							} else if (hasAlbum) {
								sharedText += albumText;
								if (hasDate) {
									Date parsedDate = DateParser.parse(dateText);
									if (parsedDate != null) {
										String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										sharedText += ", " + dateString;
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(dateText);
								if (parsedDate != null) {
									String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									sharedText += dateString;
								}
							}
							sharedText += ")";
						}

						// The item URI is always appended after a space, so the shared text points
						// to the episode audio.
						sharedText += " ";
						String uri = item.getUri();
						sharedText += uri;
					}
				} else {
					String listeningText = getString(R.string.listening_to);
					String title = this.getTitle().toString();
					sharedText = listeningText + " " + title;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				actionProvider.setShareIntent(shareIntent);
			}
		} else {
			// Removing the item keeps an unconfigured share action out of the action bar.
			menu.removeItem(R.id.share);
		}
		
    	ActionBarHelper.inflateExtras(mi, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service plays this playlist instance, its current index is valid
        // and differs from the shown track. For example, service on track 2 and screen on track 5
        // shows the item; both on track 5 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSameInstance(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Enable for playing playlist with a valid index and if different from the current track.
                gotoTrackItem.setVisible(playing && index != -1 && index != trackIndex);
            } else {
            	gotoTrackItem.setVisible(false);
            }
        }

        // Download is offered for a remote item not yet downloaded whose cache state allows it,
        // cancel for such an item while queued or downloading, and delete whenever the URI is
        // already downloaded.
        if (cacheService != null && playlist != null) {
        	String uri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	// Local and bundled items fail the isRemote test, so they never show download or
        	// cancel.
        	boolean hasItem = item != null && item.isRemote() && !cacheService.isDownloaded(uri);

        	if (downloadItem != null) {
	            downloadItem.setVisible(hasItem && canDownload(uri));
	        }
	        if (cancelDownloadItem != null) {
	            cancelDownloadItem.setVisible(hasItem && isDownloading(uri));
	        }
	        if (deleteItem != null) {
	            deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
	        }
        } else {
	        if (downloadItem != null) {
	            downloadItem.setVisible(false);
	        }
	        if (cancelDownloadItem != null) {
	            cancelDownloadItem.setVisible(false);
	        }
	        if (deleteItem != null) {
	            deleteItem.setVisible(false);
	        }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
    	// STOP is sent only when the service plays this playlist instance, so stopping here does
    	// not end a different playlist.
    	case R.id.stop:
			// Stop the playback.
    	    if (isPlaylistPlaying()) {
    		    Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.STOP").setPackage(getPackageName());
    	        startService(intent);
    	    }
    	    break;
	    case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Direct call when bound; otherwise a DOWNLOAD Intent starts the cache service with
		// autoplay off.
		case R.id.download: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
                Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DOWNLOAD").setPackage(getPackageName());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", false);
                startService(intent);
			}
			break;
		}
		// Cancelling needs the bound service; there is no Intent fallback, so an unbound service
		// ignores the choice.
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
    	// Because onServiceConnected adopts the service's playlist instance, getCurrentIndex
    	// returns the index the service is playing.
    	case R.id.goto_current_track:
    		if (playlist != null) {
    			int currentItemIndex = playlist.getCurrentIndex();
    			if (currentItemIndex != -1) {
    				loadTrack(currentItemIndex);
    			} else {
    				Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
			break;
	    // Seeks the service to zero and clears the saved position of the service's current item.
	    // The bar and time text reset only if that item is also the shown track.
	    case R.id.rewind:
	    	// Go to the beginning of the current item.
    	    if (isPlaylistPlaying()) {
    		    audioService.seekTo(0);
    			if (cacheService != null && playlist != null) {
    				AudioItem currentItem = playlist.getCurrentItem();
    				if (currentItem != null) {
    					cacheService.putInt(currentItem.getUri(), 0); 
    				}
    			}
    			if (getSeekBar() != null) { 
    			    if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
    			    }
    			}
    	    }
    	    break;
	    case R.id.delete:
			if (cacheService != null) {
				cacheService.delete(getCurrentUri());
			} else {
	            Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DELETE").setPackage(getPackageName());
	            intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", getCurrentUri());
	            startService(intent);
			}
			break;
		default:
			// ActionBarHelper gets the item first, for example the home or up action; only items
			// it does not handle reach the superclass.
			if (!ActionBarHelper.onItemSelected(this, item)) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
        }		
        return handled;
    }
    
    /**
     * An id already in the menu is not added again, so branches that would add the same item twice
     * still show it once.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int resId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, resId);
		}
	}
    
    /**
     * Initializes the context menu for this activity, including enabling or 
     * disabling the menu items.
     */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// With no cache service or playlist, only the header is set and the menu shows no actions.
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		if (contextMenu != null) {
        	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// Add the items that fit the cache and playback state of the current track.
			if (cacheService != null && playlist != null) {
			    // Remote items not yet downloaded get download, cancel and stream choices. Local
			    // or downloaded items get Play instead. Rewind and Delete are decided after both
			    // branches.
			    AudioItem item = playlist.getItem(trackIndex);
		        if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
		        	if (canDownload(getCurrentUri())) {
	            		addMenuItem(contextMenu, MENU_DOWNLOAD_PLAY, R.string.podcast_context_menu_download_and_play);
	            		addMenuItem(contextMenu, MENU_DOWNLOAD, R.string.podcast_context_menu_download);
	            	}
        			if (isDownloading(getCurrentUri())) {
        				addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
        			}
			    	// Streaming is offered only when the cache reports none of streaming,
			    	// downloading, downloaded, playing or paused for this URI.
			    	boolean canStream = false;
		    		String uri = getCurrentUri();
	    	        if (cacheService != null) {
	    	        	CacheState itemState = cacheService.getItemType(uri);
	    	        	if (itemState != CacheState.STREAMING && itemState != CacheState.DOWNLOADING 
								&& itemState != CacheState.DOWNLOADED && itemState != CacheState.PLAYING
	    	        			&& itemState != CacheState.PAUSED) { 	
	    	        		canStream = true;
	    	        	}
					}
	    	        if (canStream) {
	    	    		addMenuItem(contextMenu, MENU_STREAM, R.string.podcast_context_menu_stream);	        	
	    	        }
	            	// isCurrentTrackActive returns false when audioService is null, so the &&
	            	// stops before audioService.isPlaying() is called.
	            	if (isCurrentTrackActive() && audioService.isPlaying()) {
	                	addMenuItem(contextMenu, MENU_PAUSE, R.string.podcast_context_menu_pause);
	            	}
			        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
			            addMenuItem(contextMenu, MENU_STOP, R.string.podcast_context_menu_stop);
			        }
			    } else {
			    	// Play appears unless this exact track is playing. Pause appears only while it
			    	// plays, and Stop appears while it plays or is paused.
			    	if (audioService != null) {
			    		if (!(isCurrentTrackActive() && audioService.isPlaying())) {
			            	addMenuItem(contextMenu, MENU_PLAY, R.string.podcast_context_menu_play);
			    		}
					    if (isCurrentTrackActive() && audioService.isPlaying()) {
			            	addMenuItem(contextMenu, MENU_PAUSE, R.string.podcast_context_menu_pause);
			        	}
					    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
			                addMenuItem(contextMenu, MENU_STOP, R.string.podcast_context_menu_stop);
	    	        	}
			        } else {
			    		// With audioService null, isCurrentTrackActive is false and the &&
			    		// short-circuits, so Play is added in this case and audioService is never
			    		// dereferenced.
			    		if (!(isCurrentTrackActive() && audioService.isPlaying())) {
			        		addMenuItem(contextMenu, MENU_PLAY, R.string.podcast_context_menu_play);
			    		}
			        }
			    }
		    	// Rewind is offered whenever the bar shows any progress, including a position
		    	// restored from the cache for a track that is not playing.
		    	if (seekBar != null) { 
    		        if (seekBar.getProgress() > 0) {
                		addMenuItem(contextMenu, MENU_REWIND, R.string.podcast_context_menu_rewind);
    		        }
                }
		    	// Delete is offered for any downloaded URI, whichever branch ran above.
		    	if (cacheService.isDownloaded(getCurrentUri())) {
            		addMenuItem(contextMenu, MENU_DELETE, R.string.podcast_context_menu_delete);
		    	}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	    // Play uses the preferred play mode from onStart, while Stream forces streaming for an
	    // item that is not cached.
	    case MENU_PLAY:
	    	startPlayback(playMode);
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast2416");
    	    break;
	    case MENU_STREAM:
	    	startPlayback(PlayMode.STREAM);
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast2416");
    	    break;
	    // The pause is sent only when the service is on this exact track, so another track is
	    // never paused from here.
	    case MENU_PAUSE:
	    	if (isCurrentTrackActive()) {
		    	pausePlayback();
    	    }
    	    break;
	    case MENU_STOP:
    	    if (isPlaylistPlaying()) {
    		    Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.STOP").setPackage(getPackageName());
    	        startService(intent);
    	    }
    	    break;
	    // Same steps as the options menu rewind: seek to zero, clear the saved position of the
	    // service's current item, and reset the bar only for the active track.
	    case MENU_REWIND:
	    	// Go to the beginning of the current item.
    	    if (isPlaylistPlaying()) {
    		    audioService.seekTo(0);
    			if (cacheService != null && playlist != null) {
    				AudioItem currentItem = playlist.getCurrentItem();
    				if (currentItem != null) {
    					cacheService.putInt(currentItem.getUri(), 0); 
    				}
    			}
    			if (getSeekBar() != null) { 
    			    if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
    			    }
    			}
    	    }
    	    break;
	    // Autoplay is on, so the DOWNLOADED handler in AudioCacheServiceReceiver starts playback
	    // when the broadcast carries AUTOPLAY true.
	    case MENU_DOWNLOAD_PLAY:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
                Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DOWNLOAD").setPackage(getPackageName());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", true);
                startService(intent);
			}
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast2416");
			break;
	    // Same as Download in the options menu: the file is cached without playing it.
	    case MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
                Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DOWNLOAD").setPackage(getPackageName());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", false);
                startService(intent);
			}
			break;
	    case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			break;
	    case MENU_DELETE:
			if (cacheService != null) {
				cacheService.delete(getCurrentUri());
			} else {
	            Intent intent = new Intent("com.mivorio.dev218177.app208037.AudioCache.action.DELETE").setPackage(getPackageName());
	            intent.putExtra("com.mivorio.dev218177.app208037.extra.FROM_URI", getCurrentUri());
	            startService(intent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
	    }
	    return result;
	}

	/**
	 * Finds the view only while the field is null, which includes after onStop clears it.
	 */
	private SeekBar getSeekBar() {
        if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		return seekBar;
	}

	/**
	 * Compares instances, not contents. This is why onServiceConnected adopts the service's
	 * playlist when the contents match.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameInstance(audioService.getPlaylist()); 
	}
	
	/**
	 * True only when the service plays this playlist instance and its current track equals the
	 * shown trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex; 
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 is built and refreshed through DialogFactory; any other id goes to the
        // superclass.
        switch (id) {
        case 0:
        	dialog = DialogFactory.create(this);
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
		
        switch (id) {
        case 0:
        	DialogFactory.prepare(dialog);
        	break;
        }
    }
	
	/**
	 * Returns false while the cache service is unbound. Otherwise it allows every state except
	 * queued, downloading, downloaded and playing, so for example NONE, STREAMING, PAUSED,
	 * CANCELLED or ERROR can start a new download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheState itemState = cacheService.getItemType(uri);
	    	if (itemState != CacheState.QUEUED &&
						itemState != CacheState.DOWNLOADING &&
						itemState != CacheState.DOWNLOADED &&
						itemState != CacheState.PLAYING) { 
	    		result = true;
	    	} 
		}
		return result;
	}

	/**
	 * Returns true only for queued or downloading states, and false when the cache service is
	 * unbound.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheState itemState = cacheService.getItemType(uri);
	    	if (itemState == CacheState.QUEUED ||
	    			itemState == CacheState.DOWNLOADING) { 
	    		result = true;
	    	} 
		}
		return result;
	}
	
	/**
	 * Does nothing unless both services' view of the track agrees: the service's playlist is this
	 * instance and its track is the shown one.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		
		boolean currentItem = playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex; 
		if (currentItem) {
			// Save the current cached item as paused and pause the audio service.
			if (cacheService != null) {
				// The cache entry is marked paused before the PAUSE Intent, so the stored state is
				// paused even if the service handles the Intent later.
				cacheService.putItem(getCurrentUri(), CacheState.PAUSED);
			}
	        Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.PAUSE").setPackage(getPackageName());
	        startService(intent);
		}
	}
	
	/**
	 * Returns the bar's progress in milliseconds, or 0 when there is no seek bar, so playback then
	 * starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			position = seekBar.getProgress();
		}
		return position;
	}
	
	/**
	 * An invalid trackIndex, including -1, returns before the service's playlist is touched.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Handing over this instance makes isSameInstance true from here on, so position updates
		// and state broadcasts are shown for this screen.
		if (audioService != null) {
			// Set the audio service to use the current playlist.
			audioService.setPlaylist(playlist);
			// Autoplay is set after the reload, so the new playlist starts once the PLAY Intent
			// selects the track.
			audioService.reloadPlaylist();
			audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			
	        // Local and bundled files play directly. Remote items that are not external play from
	        // the cache when cacheService.isDownloaded returns true, otherwise they stream or
	        // download by play mode. External items fall through and nothing happens.
	        if (item.isLocalFile() || item.isAsset()) {
	        	// Play the file directly.
				Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.PLAY").setPackage(getPackageName());
			    intent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", trackIndex);
			    intent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
			    // The bar position is sent as SEEK_TO and also stored under the item's URI. For
			    // example, a bar at 90000 starts playback 90000 ms into the item, and
			    // restoreProgress can show that point later.
			    int seekPosition = getSeekPosition();
			    intent.putExtra("com.mivorio.dev218177.app208037.extra.SEEK_TO", seekPosition);
			    if (cacheService != null) {
			    	cacheService.putInt(item.getUri(), seekPosition); 
			    }
		        showCacheState(CacheState.PLAYING);
			    // Starting the service keeps it running after this activity unbinds; binding
			    // connects it here if it is not yet bound.
			    startAndBind(intent);
			} else if (!item.isExternal() && item.isRemote()) {
		        // Play from the cache, stream or download the item.
				if (cacheService != null) {
					// A downloaded remote item is played through the same PLAY Intent as a local
					// file, with the seek position stored in the cache.
					if (cacheService.isDownloaded(item.getUri())) {
						Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.PLAY").setPackage(getPackageName());
					    intent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", trackIndex);
					    intent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
					    int seekPosition = getSeekPosition();
					    intent.putExtra("com.mivorio.dev218177.app208037.extra.SEEK_TO", seekPosition);
						cacheService.putInt(item.getUri(), seekPosition); 
						// The status shows streaming only if the service is already streaming this
						// same URI; otherwise it shows playing.
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) { 
							showCacheState(CacheState.STREAMING); 
						} else {
					        showCacheState(CacheState.PLAYING);
						}
					    startAndBind(intent);
		        	} else {
		        		// Streaming mode plays the remote item directly without waiting for a
		        		// download.
		        		if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev218177.app208037.audio.action.PLAY").setPackage(getPackageName());
						    intent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", trackIndex);
						    intent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
						    int seekPosition = getSeekPosition();
						    intent.putExtra("com.mivorio.dev218177.app208037.extra.SEEK_TO", seekPosition);
							cacheService.putInt(item.getUri(), seekPosition); 
							// The status shows playing if the service is already playing a local
							// copy of this same URI; otherwise it shows streaming.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) { 
								showCacheState(CacheState.PLAYING); 
							} else {
						        showCacheState(CacheState.STREAMING);
							}
						    startAndBind(intent);
		        		} else {
		        			// In download mode the item is downloaded and then played. If
		        			// canDownload is false, for example while already queued, nothing is
		        			// started.
		        			if (canDownload(item.getUri())) {
			        			// Download the item and play it once it is downloaded.
			        			String uri = item.getUri();
			        			if (uri != null && uri.length() > 0) {
			        				// Without external storage, no download is attempted and the
			        				// user sees a toast instead.
			        				if (!DownloadPolicy.isStorageAvailable()) {
			        		    		Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
			        		    	} else {
										cacheService.putInt(item.getUri(), getSeekPosition()); 
			        					// The seek position is stored before the download starts,
			        					// so autoplay can resume from it later. A false return
			        					// from download produces the error toast.
			        					if (!cacheService.download(uri, false, true)) {
			        		    			Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
			        		    		}
			        		    	}
			        			}
		        			}
						}
		        	}
				} else {
					// A remote item cannot be played without the cache service, because the choice
					// between cached, streamed or downloaded playback depends on it.
					Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}		

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, so callers can
	 * compare without null checks.
	 */
	private String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}
	
	/**
	 * Null and empty values are rejected first, so an empty broadcast URI never matches when no
	 * track is shown.
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri()); 
	}
	
	/**
	 * Writes the state's display text into the status line, finding the TextView again after
	 * onStop cleared it.
	 */
	private void showCacheState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Stopped and ready states clear the line instead of showing a label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDisplayText(this));
			}
		}
	}
	
	/**
	 * Shows free text such as download progress or error messages, overwriting whatever
	 * showCacheState last wrote.
	 */
	private void setStatus(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns without changes when there is no playlist or no item at that index, so trackIndex
	 * and the views keep showing the previous track.
	 */
	private void loadTrack(int track) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}

		// Set before the views are filled, because getCurrentUri, the progress helpers and the
		// menu updates below all read trackIndex.
		trackIndex = track;
		
		String title = item.getTitle();
		String descriptionText = item.getDescription();
		String dateText = "";
		String artistText = item.getArtist();

        // A parseable date is shown as a relative time span with minute resolution, using the
        // abbreviated relative format; an unparseable date is shown as its raw text.
        if (item.getDate() != null && item.getDate().length() > 0) {
			Date parsedDate = DateParser.parse(item.getDate());
			Date currentDate = new Date();
			if (parsedDate != null) {
				dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateText = item.getDate();
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		// The line is hidden when no track is loaded.
		if (trackIndex != -1 && playlist != null) {
			int totalTracks = playlist.size();
			// Indexes are zero-based and the label is one-based. For example, trackIndex 0 in a 12
			// item playlist formats x_of_y with 1 and 12.
			int currentTrack = trackIndex + 1;
    		String trackInfoText = getString(R.string.x_of_y, currentTrack, totalTracks);
    		if (trackText != null) {
    			trackText.setText(trackInfoText);
    			trackText.setVisibility(View.VISIBLE);
    		}
        } else {
    		if (trackText != null) {
    			trackText.setVisibility(View.GONE);
    		}
        }

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
    		if (dateTextView != null) {
    			dateTextView.setText(dateText);
    			dateTextView.setVisibility(View.VISIBLE);
    		}
        } else {
    		if (dateTextView != null) {
    			dateTextView.setVisibility(View.GONE);
    		}
        }
		
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// Only a null description falls back to the no_description string; an empty string is
			// shown as is.
			if (descriptionText != null) {
				descriptionTextView.setText(descriptionText);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// The artist heading, divider and text are shown or hidden together, so an empty artist
		// leaves no orphan heading.
		if (artistText != null && artistText.length() > 0) {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.VISIBLE);
    		}
    		if (artistDivider != null) {
    			artistDivider.setVisibility(View.VISIBLE);
    		}
    		if (artistTextView != null) {
    			artistTextView.setText(artistText);
    			artistTextView.setVisibility(View.VISIBLE);
    		}
        } else {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.GONE);
    		}
    		if (artistDivider != null) {
    			artistDivider.setVisibility(View.GONE);
    		}
    		if (artistTextView != null) {
    			artistTextView.setVisibility(View.GONE);
    		}
		}
		
		// Status and saved position come from the cache and do nothing while the cache service is
		// unbound; onServiceConnected for the cache fills them in later.
		refreshStatus(item.getUri());
		restoreProgress(item.getUri());

		// Setup the total time and seek bar range, but don't start updating 
		// them from the service yet.
        if (item.getDuration() > 0) {
        	// Item durations are in seconds, and the bar works in milliseconds. For example, 1800
        	// seconds gives a bar max of 1800000.
        	String totalTime = TimeFormat.formatSeconds(item.getDuration());
        	setTotalTime(totalTime);
        	if (getSeekBar() != null) {
        		// An item without a positive duration keeps the bar's previous max until
        		// setupSeekBar sets it from the service.
        		seekBar.setMax(item.getDuration() * 1000); // the seek bar max is in milliseconds
        	}
        }

        // Toggle the "goto current track" menu item availability.
        updateGotoMenuItem();
        
        // Toggle the "download" menu item availability.
        updateDownloadMenu();

        // Update the player controls for the current playback state.
		if (audioService != null) {
			// The state handling below mirrors the STATE_CHANGED branch of AudioServiceReceiver,
			// so a freshly loaded track matches what a broadcast would show.
			updateControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
    			setupSeekBar();
				stopBlink();
				// Playing and stopped states prefer the cache's own state for this URI, falling
				// back to the given state when the cache reports NONE or is unbound.
				CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
				showCacheState(cacheState); 
			} else if (state == PlaybackState.Paused) {
	    		startBlink();
				showCacheState(CacheState.PAUSED); 
			} else if (state == PlaybackState.Stopped) {
				// A stopped service means no position to show, so the bar and time return to the
				// start.
				resetProgress();
	    		stopBlink();
				CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
				showCacheState(cacheState); 
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				// Buffering is shown only for remote items that are not downloaded, because a
				// cached copy plays without buffering.
				if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(trackIndex);
    				if (currentItem != null && currentItem.isRemote()) {
    					// "Buffering" is only shown for remote items for which
    					// cacheService.isDownloaded returns false.
    					boolean isCached = false;
    					if (cacheService != null) {
    						isCached = cacheService.isDownloaded(currentItem.getUri());
    					}
    					if (!isCached) {
    						setStatus(getString(R.string.buffering));
    					}
    				}
				}
			}
		}

        // The event label combines the activity title for activityIndex with the track title.
        AnalyticsHelper.sendEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, activityIndex) + ")", "Show Track", title);
	}
	
    /**
     * Shows the item when the service plays this playlist and its current index differs from the
     * shown track, and hides it otherwise.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
        	boolean visible = gotoTrackItem.isVisible();
        	boolean next = false;
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying()) {
                if (playlist != null && playlist.getCurrentIndex() != trackIndex) {
                    next = true;
                }
            }
            // The menu is invalidated only when visibility actually changes, which avoids a
            // rebuild on every track load and state broadcast.
            if (visible != next) {
                gotoTrackItem.setVisible(next);
        		invalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same rules as onPrepareOptionsMenu, but records whether anything changed so the
     * menu is invalidated at most once.
     */
    private void updateDownloadMenu() {
    	boolean updated = false;
        if (cacheService != null && playlist != null) {
        	String uri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean hasItem = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
        	
        	if (downloadItem != null) {
	            boolean visible = downloadItem.isVisible();
	            boolean download = hasItem && canDownload(uri);
	            if (visible != download) {
            		downloadItem.setVisible(download);
            		updated = true;
            	}
	        }
	        if (cancelDownloadItem != null) {
	            boolean visible = cancelDownloadItem.isVisible();
	            // Here the cancel item depends only on the DOWNLOADING state, not on the QUEUED
	            // state that isDownloading also accepts.
	            boolean cancel = hasItem && cacheService != null && cacheService.getItemType(uri) == CacheState.DOWNLOADING;
	            if (visible != cancel) {
	            	cancelDownloadItem.setVisible(cancel);
            		updated = true;
	            }
	        }
	        if (deleteItem != null) {
	            boolean visible = deleteItem.isVisible();
	            // Delete depends only on the cached copy, so local items never show it.
	            boolean delete = cacheService.isDownloaded(getCurrentUri()); 
	            if (visible != delete) {
	            	deleteItem.setVisible(delete);
            		updated = true;
	            }
	        }
	    } else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
	    }
        // A single invalidateOptionsMenu call covers all three item changes.
        if (updated) {
        	invalidateOptionsMenu();
        }
    }

	/**
	 * Returns the cache's state for the URI, or the given default when the cache reports NONE or
	 * is unbound. For example, a URI the cache knows as DOWNLOADED returns DOWNLOADED even when
	 * PLAYING was passed as the default.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		CacheState newState;
		if (cacheService != null) {
			newState = cacheService.getItemType(uri);
		} else {
			newState = CacheState.NONE;
		}
		// NONE is replaced by the default, so callers never show an empty state for a track they
		// know is playing or stopped.
		return (newState == CacheState.NONE) ? defaultState : newState; 
	}
    
    /**
     * Does nothing while the cache service is unbound; the cache connection calls it again once
     * bound.
     */
    private void refreshStatus(String uri) {
    	if (cacheService != null) {
        	CacheState cacheState = cacheService.getItemType(uri);
    		showCacheState(cacheState);
        }
    }
    
    /**
     * Shows the position stored for the URI. A stored value of 0 or below leaves the bar and time
     * text unchanged.
     */
    private void restoreProgress(String uri) {
    	if (cacheService != null) {
            int seekPosition = cacheService.getInt(uri);
            // Positions are stored in milliseconds by putInt elsewhere in this file, so they map
            // straight onto the bar's progress.
            if (seekPosition > 0) {
            	// Sync the seek bar position if it was set.
            	if (getSeekBar() != null) {
		        	seekBar.setProgress(seekPosition);
		        	String currentTime = TimeFormat.formatMillis(seekPosition);
		        	setCurrentTime(currentTime);
            	}
            }
        }
    }
    
	/**
	 * Resets the bar and time text to the start, looking the bar up again when the field was
	 * cleared.
	 */
	private void resetProgress() {
        if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
 
    /**
     * The bar is looked up again on every call, replacing the reference that onStop cleared.
     * Nothing else happens until the playback service is bound.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
    		// The same test as isCurrentTrackActive, but also false when playlist is null.
    		boolean currentItem = playlist != null && playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex; 
    		// If the service is not prepared or plays something else, the bar shows the position
    		// saved in the cache; otherwise it follows the service live.
    		if (!audioService.isPrepared() || !currentItem) {
    			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
    			if (cacheService != null && item != null) {
					String uri = item.getUri();
		            int seekPosition = cacheService.getInt(uri);
		            if (seekPosition > 0) {
		            	// Sync the seek bar position if it was set.
		            	seekBar.setProgress(seekPosition);
		            	String currentTime = TimeFormat.formatMillis(seekPosition);
		            	setCurrentTime(currentTime);
		            } else {
			        	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		            }
	            } else {
	            	// Without a cache service or item, only the bar is reset; the time text keeps
	            	// its previous value.
	            	seekBar.setProgress(0);
	            }
    		} else {
    			// Setup the current time and current position updates.
                seekBar.setMax(audioService.getDuration());
                
                int position = audioService.getPosition();
        		if (position > 0) {
		        	seekBar.setProgress(position);
		        	String currentTime = TimeFormat.formatMillis(position);
		        	setCurrentTime(currentTime);
		        } else {
		        	seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        }
                int duration = audioService.getDuration();
        		if (duration > 0) {
		        	String totalTime = TimeFormat.formatMillis(duration);
		        	setTotalTime(totalTime);
		        } else {
		        	setTotalTime("0:00");
		        }
		        // The one-second progressUpdater loop is started only while the service is
		        // playing.
		        if (audioService.isPlaying()) {
		    		seekBar.postDelayed(progressUpdater, 1000);
		        }
		    }

    		// Only user drags move playback. Every drag is stored in the cache, so a later play of
    		// a track that is not active starts from the dragged point through getSeekPosition.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override
    			public void onStartTrackingTouch(SeekBar seekBar) { }
    			@Override
    			public void onStopTrackingTouch(SeekBar seekBar) { }
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                    	// Only user initiated changes move the player position.
            			boolean currentItem = playlist != null && playlist.isSameInstance(audioService.getPlaylist()) && audioService.getCurrentTrack() == trackIndex; 
            			if (currentItem) {
            			    audioService.seekTo(progress);
            			}
						setCurrentTime(TimeFormat.formatMillis(progress));
						// Stored under the shown track's URI even when the service is on another
						// track, so the choice is kept for this episode.
						if (cacheService != null) {
							cacheService.putInt(getCurrentUri(), progress); 
						}
                    }
            	}
    		});
    		
    		// The pause button is shown only when the service is playing this exact track.
    		updateControls(audioService.isPlaying() && currentItem);
        }
    }

    /**
     * Shows either play or pause, never both, and points buttonsView's click handler at the same
     * action.
     */
    private void updateControls(boolean playing) {
		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }

        // Change the onClick handler for the buttons view to match the 
        // visible button.
        if (buttonsView != null) {
        	// A tap anywhere in the buttons row then performs the visible button's action.
        	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }	
    }
    
	/**
	 * Finds the total time view once and keeps it; the text is a preformatted time string.
	 */
	private void setTotalTime(String time) {
        if (totalTimeText == null) {
        	totalTimeText = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Finds the current time view once; blinkTask and stopBlink change the visibility of this same
	 * view.
	 */
	private void setCurrentTime(String time) {
        if (currentTimeText == null) {
        	currentTimeText = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Sends the PLAY Intent, then either binds through the same Intent or, when already bound,
	 * refreshes the seek bar at once.
	 */
	private void startAndBind(Intent playIntent) {
		// A started service keeps running after onStop unbinds, so playback continues when the
		// screen is gone.
		startService(playIntent); 
		// If a bind is already pending, another bindService is still issued here.
		if (!playerBound) {
	        playerBindPending = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update the seek bar position.
			setupSeekBar();
		}
	}

    /**
     * A tap starts playback in the preferred play mode and records a play event.
     */
    private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast2416");
		}
    }
    
    /**
     * A tap pauses only when the service is on the shown track; pausePlayback checks this itself.
     */
    private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
    }
    
	/**
	 * The running flag keeps a second call from posting the task twice; the first toggle runs
	 * after the runner's delayMillis.
	 */
	private void startBlink() {
		if (blinkTask != null) {
			PeriodicTaskRunner runner = blinkTask;
			// Only the first call while stopped posts the task; any later call returns without
			// posting.
			if (!runner.running) {
				runner.handler.postDelayed(runner.repeatTask, runner.delayMillis);
				runner.running = true;
			}
		}
	}
	
	/**
	 * Removes pending toggles and makes the time visible again, so stopping mid-blink never leaves
	 * it hidden. Nothing happens when the current-time view was never looked up.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeText != null) {
			PeriodicTaskRunner runner = blinkTask;
			runner.handler.removeCallbacks(runner.repeatTask);
			runner.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Turns playback broadcasts into view updates. State changes count only for the shown track;
	 * position changes are matched by URI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Each action is checked against the filter names registered in onStart.
	        String action = intent.getAction();
	        if ("com.mivorio.dev218177.app208037.broadcast.STATE_CHANGED".equals(action)) {
	            String newState = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 0);
	            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev218177.app208037.extra.CURRENT_ITEM");
	            // Only respond to state changes of this player type for the current track.
	            if (playerType == 2 && playlist != null && currentItem != null
	            		&& playlist.getCurrentIndex() == trackIndex
	            		&& currentItem.isSameItem(playlist.getCurrentItem())) {
	                PlaybackState state = PlaybackState.valueOf(newState);
	                updateControls(state == PlaybackState.Playing);
	    			if (state == PlaybackState.Playing) {
	    				setupSeekBar();
	    				stopBlink();
	    				CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
	    				showCacheState(cacheState); 
	            	} else if (state == PlaybackState.Paused) {
			    		startBlink();
	    				showCacheState(CacheState.PAUSED); 
	            	} else if (state == PlaybackState.Stopped) {
	    				resetProgress();
	    	    		stopBlink();
	    				CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
	    				showCacheState(cacheState); 
	    			} else if (state == PlaybackState.Preparing) {
	    				stopBlink();
	    				// Do not set the "buffering" text if the item is already downloaded.
	    				if (playlist != null) {
		    				AudioItem item = playlist.getItem(trackIndex);
		    				if (item != null && item.isRemote()) {
		    					boolean cached = false;
		    					if (cacheService != null) {
		    						cached = cacheService.isDownloaded(item.getUri());
		    					}
		    					if (!cached) {
		    						setStatus(getString(R.string.buffering));
		    					}
		    				}
	    				}
	            	}
	    			// Only a Playing state can change which track the service is on, so the goto
	    			// item is refreshed only then.
	    			if (state == PlaybackState.Playing) {
	    				updateGotoMenuItem();
	    			}
			    } else {
					// Another track or player is active, so this track is shown stopped: bar at
					// 0:00, play button visible and no blink.
					resetProgress();
        	    	// Another track is playing, so display this one as stopped.
	        	    updateControls(false);
	        		stopBlink();
			    }
            } else if ("com.mivorio.dev218177.app208037.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by the FILE extra against the shown URI, not by
				// track index.
				String newFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FILE"); 
				if (isCurrentUri(newFileName)) {
					int position = intent.getIntExtra("com.mivorio.dev218177.app208037.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						String currentTime = TimeFormat.formatMillis(position);
						setCurrentTime(currentTime);
					}
					if (cacheService != null) {
						cacheService.putInt(newFileName, position); 
					}
				}
        	} else if ("com.mivorio.dev218177.app208037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// Now playing text changes are not shown here.
        	} else if ("com.mivorio.dev218177.app208037.broadcast.TRACK_CHANGED".equals(action)) {
        	    // The screen follows the service to the new track; an index equal to the shown one
        	    // is ignored.
        	    int newTrack = intent.getIntExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", -1);
        		if (newTrack != trackIndex) {
        			loadTrack(newTrack);
        		}
        	} else if ("com.mivorio.dev218177.app208037.broadcast.ERROR".equals(action)) {
        		// Errors are shown only while the service is bound; otherwise the broadcast is
        		// ignored.
        		if (audioService != null) {
        			showCacheState(CacheState.ERROR); 
        		}
        	}
        }
    }
	
    /**
     * Turns cache service broadcasts into status text and menu updates. Apart from LOADED, each
     * one is acted on only when its URI extra matches the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.LOADED".equals(action)) {
	        	// A cache was loaded into the cache service; make sure 
	        	// this view is up-to-date with whatever is in the cache.
	        	String loadedCacheName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FILENAME");
		        // Only this activity's cache file triggers a menu refresh, so loads of other cache
		        // files are ignored.
		        if (loadedCacheName != null && loadedCacheName.equals("Podcast2416_cache.dat")) {
					updateDownloadMenu();
		        }
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	// A starting download changes which download, cancel and delete items apply.
	        	String progressFile = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (progressFile != null && progressFile.length() > 0 && progressFile.equals(getCurrentUri())) {
					updateDownloadMenu();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADED".equals(action) 
	        		|| "com.mivorio.dev218177.app208037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	// A finished download and an item already in the cache are handled the same way:
	        	// the progress bar is hidden and the menu refreshed.
	        	String downloadedFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUri())) {
	        		if (downloadProgress == null) {
	    	        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	        		}
	    	        if (downloadProgress != null) {
	    	        	downloadProgress.setVisibility(View.GONE);
	    	        }
					updateDownloadMenu();
	    			// AUTOPLAY is true when the download was started with autoplay, as from
	    			// MENU_DOWNLOAD_PLAY or startPlayback's download mode.
	    			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev218177.app208037.extra.AUTOPLAY", false);
					if (autoPlay) {
	    				Intent playIntent = new Intent("com.mivorio.dev218177.app208037.audio.action.PLAY").setPackage(getPackageName());
						showCacheState(CacheState.PLAYING); 
						if (downloadedFileName != null && cacheService != null && playlist != null) {
							// -1 means the playback service is unbound. Then only the state is
							// stored; otherwise the service's current position is stored together
							// with the state.
							int seekPosition = -1;
							if (audioService != null) {
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1) {
								cacheService.putIntItem(downloadedFileName, seekPosition, CacheState.PLAYING);
							} else {
								cacheService.putItem(downloadedFileName, CacheState.PLAYING);
							}
						}
					    // The PLAY Intent carries the track index and player type but no SEEK_TO
					    // extra.
					    playIntent.putExtra("com.mivorio.dev218177.app208037.extra.TRACK_INDEX", trackIndex);
					    playIntent.putExtra("com.mivorio.dev218177.app208037.extra.PLAYER_TYPE", 2);
					    startAndBind(playIntent);
					} else {
						// Without autoplay the item is only marked downloaded in the status line
						// and in the cache.
						showCacheState(CacheState.DOWNLOADED); 
						if (downloadedFileName != null && cacheService != null && playlist != null) {
							int seekPosition = -1;
							if (audioService != null) {
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1) {
								cacheService.putIntItem(downloadedFileName, seekPosition, CacheState.DOWNLOADED);
							} else {
								cacheService.putItem(downloadedFileName, CacheState.DOWNLOADED);
							}
						}
					}
	        	}
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.DELETED".equals(action)) {
	        	// Deletion matches the URI in FROM_URI, like the other cache broadcasts.
	        	String downloadedFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (downloadedFileName != null && downloadedFileName.length() > 0 && downloadedFileName.equals(getCurrentUri())) {
					setStatus(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. The status is then restored from the
					// playback state when bound, or from the cache state, and the menu is
					// refreshed.
					if (handler != null) {
						// Delay execution by 4.5 seconds.
						handler.postDelayed(new Runnable() {
							@Override 
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										// Update cached state if playing.
										showCacheState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										// Update cached state if paused.
										showCacheState(CacheState.PAUSED);
									} else {
										// Return to the cached state.
										if (cacheService != null) {
											showCacheState(cacheService.getItemType(getCurrentUri()));
										}
									}
								} else {
									// Return to the cached state.
									if (cacheService != null) {
										showCacheState(cacheService.getItemType(getCurrentUri()));
									}
								}
								
								updateDownloadMenu();
							}
						}, 4500);
					}
					// The toast is shown at once, while the status text changes back only after
					// the delay.
					Toast.makeText(Podcast2416_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	// A cancelled cached download shows the cancelled state and refreshes the menu so
	        	// download is offered again.
	        	String cancelledFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (cancelledFileName != null && cancelledFileName.length() > 0 && cancelledFileName.equals(getCurrentUri())) {
	        		showCacheState(CacheState.CANCELLED);
					updateDownloadMenu();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.ERROR".equals(action)) {
	        	// A non-empty ERROR_MESSAGE is shown as text; otherwise the generic error state
	        	// label is used.
	        	String failedFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (failedFileName != null && failedFileName.length() > 0 && failedFileName.equals(getCurrentUri())) {
	        		String errorMessage = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE");
	        		if (errorMessage == null || errorMessage.length() <= 0) {
						showCacheState(CacheState.ERROR);
	        		} else {
            			setStatus("Error: " + errorMessage);
	        		}
					updateDownloadMenu();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	// This broadcast carries the URI in FILE instead of FROM_URI, and the new state
	        	// name in STATUS.
	        	String progressFile = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FILE"); 
	        	if (progressFile != null && progressFile.length() > 0 && progressFile.equals(getCurrentUri())) {
	        		String stateName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.STATUS");
	        		if (stateName != null) {
	                	// The state name is turned back into a CacheState with valueOf, so it has
	                	// to match one of its constants exactly.
	                	CacheState newState = CacheState.valueOf(stateName);
	        			showCacheState(newState);
						updateDownloadMenu();
	        		}
	        	}
	        }
		}
    }

	/**
	 * Shows byte progress, cancellation and errors from the file downloader for the shown track's
	 * URI only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String progressFile = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (progressFile != null && progressFile.length() > 0 && progressFile.equals(getCurrentUri())) {
		        	// Missing extras read as 0, which takes the unknown-total branch below.
		        	long progressBytes = intent.getLongExtra("com.mivorio.dev218177.app208037.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("com.mivorio.dev218177.app208037.extra.TOTAL_BYTES", 0);
	        		// With a known total, the status shows formatted progress and the bar runs in
	        		// megabytes from TimeFormat.toMegabytes. For example, 12 of 40 MB shows the
	        		// bar, and 40 of 40 hides it.
	        		if (totalBytes > 0) {
	        			setStatus("Downloading " + TimeFormat.formatProgress(progressBytes, totalBytes, getString(R.string.progress_size_format_string)));
	    				int progressMB = TimeFormat.toMegabytes(progressBytes);
	    				int totalMB = TimeFormat.toMegabytes(totalBytes);
	    		        if (downloadProgress == null) {
	    		        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	        		    }
	    		        if (downloadProgress != null) {
	        		        downloadProgress.setMax(totalMB);
	    		        	downloadProgress.setProgress(progressMB);
	        		        // The bar hides itself once progress reaches the total, before the
	        		        // DOWNLOADED broadcast also hides it.
	        		        downloadProgress.setVisibility(progressMB < totalMB ? View.VISIBLE : View.GONE);
	    		        }
			        } else {
	    				// Display only the progress if the total bytes are unknown.
	        			setStatus("Downloading " + TimeFormat.formatSize(progressBytes, "%.1f %s"));
			        }
					// Each progress update also refreshes the download menu, so cancel stays
					// available during the transfer.
					updateDownloadMenu();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		// A cancelled transfer shows the cancelled state, hides the progress bar and
        		// refreshes the menu.
        		String cancelledFile = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (cancelledFile != null && cancelledFile.length() > 0 && cancelledFile.equals(getCurrentUri())) {
					showCacheState(CacheState.CANCELLED);
		    		if (downloadProgress == null) {
		    			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    		        }
        		    if (downloadProgress != null) {
			    		downloadProgress.setVisibility(View.GONE);
        		    }
					updateDownloadMenu();
	        	}
	        } else if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.ERROR".equals(action)) {
        		// Same message rule as the cache ERROR broadcast; the progress bar is also hidden
        		// so a failed transfer leaves no partial bar.
        		String failedFileName = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.FROM_URI");
	        	if (failedFileName != null && failedFileName.length() > 0 && failedFileName.equals(getCurrentUri())) {
                	String errorMessage = intent.getStringExtra("com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE");
            		if (errorMessage == null || errorMessage.length() <= 0) {
						showCacheState(CacheState.ERROR);
            		} else {
            			setStatus("Error: " + errorMessage);
            		}
		    		if (downloadProgress == null) {
		    			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		            }
        		    if (downloadProgress != null) {
	        		    downloadProgress.setVisibility(View.GONE);
        		    }
					updateDownloadMenu();
	        	}
	        }
		}
    }
}
