/*
 * Keeps the per-URI audio cache state and drives three helper services: a file downloader, a cache
 * saver and a cache loader. It starts each one with an intent and learns of its result through a
 * receiver that onCreate registers. Requests arrive as start intents that onStartCommand
 * dispatches by action, or as direct calls from clients bound through onBind. The store interface
 * methods forward to whichever cache object is current. Each item change is rebroadcast as a
 * status change and passed to one external listener. Switching cache files takes two steps: the
 * current file is saved first, and the pending file is loaded once the saver reports back.
 */
package com.mivorio.dev218177.app208037;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Actions this service broadcasts to report its events; every outgoing broadcast here also
     * adds the default category, which receivers can match on.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev218177.app208037.AudioCache.broadcast.ERROR";

    /**
     * Shared prefix for the command actions and extra keys below. The same keys are used both in
     * intents sent to the helper services and in the broadcasts that come back.
     */
    private static final String PRE = "com.mivorio.dev218177.app208037";
    public static final String ACTION_SAVE_CACHE =
            PRE + ".AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            PRE + ".AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            PRE + ".AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            PRE + ".AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            PRE + ".AudioCache.action.DELETE";
    public static final String ACTION_START =
            PRE + ".AudioCache.action.START";

    public static final String EXTRA_FROM_URI = PRE + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PRE + ".extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = PRE + ".extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = PRE + ".extra.AUTOPLAY";
    public static final String EXTRA_FILENAME = PRE + ".extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = PRE + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = PRE + ".extra.FILE";
    public static final String EXTRA_STATUS = PRE + ".extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = PRE + ".extra.AUDIO_CACHE";
    public static final String EXTRA_ACCEPT_HEADER = PRE + ".extra.ACCEPT_HEADER";
    /**
     * Receivers stay null until onCreate registers them and are set back to null in onDestroy, so
     * the null checks in onCreate stop a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Set when a save or load request is sent and cleared when its result, cancellation or error
     * arrives.
     */
    private boolean saving, loading;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save or load currently in flight, or empty. A new request with the same name is
     * skipped, and result broadcasts carrying any other name are ignored.
     */
    private String savingFileName, loadingFileName;
    /**
     * File the current cache was last loaded from; it stays empty until the first successful load.
     * switchCache uses it to choose between loading directly and saving first.
     */
    private String cacheFileName = "";
    /**
     * File to load once the running save finishes; empty when no switch is waiting.
     */
    private String pendingFileName = "";

    /**
     * The active store. Each successful load replaces it with the map carried in the loader's
     * broadcast, and onDestroy sets it to null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * The single external listener. addListener replaces it, and the internal listener installed
     * on each cache object calls it.
     */
    private AudioCacheStore.CacheChangeListener cacheListener;

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        // A null store or the shared EMPTY map is replaced by a new map. The store then gets a
        // listener that rebroadcasts each item change and passes it on to the external listener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.addListener(new AudioCacheStore.CacheChangeListener() {
            @Override
            public void onItemChanged(String key, CacheItem.CacheState newState) {
                broadcastStatusChange(key, newState);
                if (cacheListener != null)
                    cacheListener.onItemChanged(key, newState);
            }
        });

        // Listens for the downloader's four outcomes, which FileDownloaderReceiver turns into
        // cache state changes.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev218177.app208037.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        // Registering the saver receiver also clears the in-flight save state, so a fresh service
        // starts with no save in progress.
        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        // Registering the loader receiver also clears the in-flight load state.
        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, a receiver registered at runtime must state whether it is
     * exported. These are registered as not exported, so other apps cannot deliver broadcasts to
     * them. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Each command arrives as its own start intent. ACTION_START only starts the service so
        // that it keeps running; nothing else is done for it.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the default cache file, and loading below
            // uses the same default.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev218177.app208037_cache.dat";
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev218177.app208037_cache.dat";
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }


    /**
     * Sends the whole store as a parcelable extra to AudioCacheSaver. The cast means the store
     * must be an AudioCacheMap. A repeat request for the file that is already being saved returns
     * at once, so saving "a.dat" twice in a row starts only one save.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read the file. The loaded map arrives later through
     * AudioCacheLoaderReceiver, which swaps it in only if its name still equals loadingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // Loading the pending file directly fulfils the waiting switch, so the pending entry is
        // cleared.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Example: with "a.dat" current, switchCache("b.dat") records b as pending and saves a. The
     * saver's reply for a then calls loadCache("b.dat"), and the LOADED reply makes b current.
     * With no current file the load happens at once. Asking for the current file clears any
     * pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFileName)) {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download was started, and false for an
     * empty URI, a null cache, or when DownloadPolicy disallows downloading.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        String toPath;

        // When overwrite is off and isDownloaded returns true, the stored path is checked. If that
        // file is still on disk, the item becomes READY and no download starts.
        if (!overwrite && cache.isDownloaded(uri)) {
            toPath = cache.getString(uri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.putItem(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The item is marked QUEUED before anything else, and the target directory under the cache
        // name is created. The target path is stored against the URI so that later delete and
        // cache checks can find the file.
        if (DownloadPolicy.isAllowed()) {
            cache.putItem(uri, CacheItem.CacheState.QUEUED);

            new File(cache.getName()).mkdirs();
            toPath = cache.getPath(uri);
            cache.putString(uri, toPath);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cache.getString(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
            // The caller's overwrite flag only decides whether the cached-file shortcut above is
            // skipped; the downloader always receives false here.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> array = new ArrayList<String>();
            array.add("text/html");
            // The Accept header asks for audio, and text/html is passed in the list of
            // unacceptable MIME types.
            intent.putStringArrayListExtra("com.mivorio.dev218177.app208037.extra.UNACCEPTABLE_MIME_TYPES", array);
            startService(intent);
            return (true);
        }
        return false;
    }

    /**
     * Only an item in the DOWNLOADING state produces a cancel request to the downloader. Its
     * CANCELLED broadcast then sets the item's state through FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState state = cache.getItemType(uri);
        if (state == CacheItem.CacheState.QUEUED) {

        } else if (state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev218177.app208037.FileDownloader.action.CANCEL");
            // Naming the package turns the action-only intent into one Android allows for
            // startService; implicit service intents are rejected from Android 5 on.
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_FROM_URI, uri);
            startService(intent);
        }
    }

    /**
     * Returns true when the item is downloaded. The file itself is deleted later on the
     * FileDeleter callback, so the result does not mean the file is gone.
     */
    public final boolean delete(final String uri) {
        // Deleting is also gated by DownloadPolicy, so false can mean either not downloaded or not
        // allowed.
        if (cache == null || uri == null || uri.length() <= 0 || !DownloadPolicy.isAllowed())
            return (false);
        if (cache.isDownloaded(uri)) {
            final String path = cache.getString(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that still exists is removed by FileDeleter, and the cache record is
                // updated only in its callback.
                if(file.exists()) {
                (new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean succeeded) {
                        // On success the downloaded flag is cleared, the item returns to READY and
                        // a deleted broadcast goes out. On failure the record stays and an error
                        // with the path is broadcast.
                        if (succeeded) {
                            cache.putBoolean(uri, false);
                            cache.putItem(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, "Unable to delete file: '" +
                                    path + "'");
                        }
                    }
                })).execute(path);
                } else {
                    // The file is already gone, so the record is reset right away; no FileDeleter
                    // runs and no deleted broadcast is sent.
                    cache.putBoolean(uri, false);
                    cache.putItem(uri, CacheItem.CacheState.READY);
                }
            }
            return (true);
        }
        return (false);
    }

    // Pass on cache calls to cache object

    @Override
    public final String getName() {
        // While cache is null, as after onDestroy, reads return fixed defaults: an empty string,
        // CacheItem.empty(), false, -1 or NONE. Writes are dropped.
        return (cache != null ? cache.getName() : "");
    }

    @Override
    public final CacheItem getItem(final String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(final String key) {
        return (cache != null ? cache.hasItem(key) : false);
    }

    @Override
    public final boolean isDownloaded(final String key) {
        return (cache != null ? cache.isDownloaded(key) : false);
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        if (cache != null)
            cache.putBoolean(key, value);
    }

    @Override
    public final int getInt(String key) {
        return (cache != null ? cache.getInt(key) : -1);
    }

    @Override
    public final void putInt(String key, int newValue) {
        if (cache != null)
            cache.putInt(key, newValue);
    }

    @Override
    public final CacheItem.CacheState getItemType(String key) {
        return (cache != null ? cache.getItemType(key) : CacheItem.CacheState.NONE);
    }

    @Override
    public final void putItem(String key, CacheItem.CacheState newValue) {
        if (cache != null)
            cache.putItem(key, newValue);
    }

    @Override
    public final void putIntItem(String key, int position, CacheItem.CacheState newValue) {
        if (cache != null)
            cache.putIntItem(key, position, newValue);
    }

    @Override
    public final void putString(String key, String value) {
        if (cache != null)
            cache.putString(key, value);
    }

    @Override
    public final String getString(String key) {
        return (cache != null ? cache.getString(key) : "");
    }

    @Override
    public final String getText(String key) {
        return (cache != null ? cache.getText(key) : "");
    }

    @Override
    public final String getPath(String uri) {
        return (cache != null ? cache.getPath(uri) : "");
    }

    @Override
    public final void addListener(CacheChangeListener theListener) {
        // The listener is kept here rather than added to the store. Replacing the store on load
        // therefore keeps it, and a second call replaces the first listener.
        cacheListener = theListener;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's reply is not handled.
        // Clearing savingFileName first keeps the save from being skipped as a duplicate.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The store is written into the intent before cache is set to null below. If no cache file
        // was ever loaded, cacheFileName is empty and no save starts.
        saveCache(cacheFileName);

        if (cache != null)
            cache.addListener(null);
        // After this, the forwarding methods return their defaults.
        cache = null;
    }

    /**
     * Turns downloader broadcasts into cache state changes for URIs the cache already holds;
     * broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (cache.hasItem(uri)) {
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.putItem(uri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(uri, fileName);
                }
            }
            if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (cache.hasItem(uri)) {
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.putBoolean(uri, true);
                    cache.putItem(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    broadcastDownloaded(uri, fileName, autoPlay);
                }
            } else if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (cache.hasItem(uri)) {
                    cache.putItem(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev218177.app208037.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (cache.hasItem(uri)) {
                    cache.putItem(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message, when present, goes out in the EXTRA_FILE extra.
                    // Otherwise the error broadcast carries an empty file.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorFile(errorMessage);
                    else
                        broadcastError();
                }
            }
        }
    }


    /**
     * Handles only results whose file name matches the load in flight, so a reply to an older load
     * is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    cacheFileName = fileName;
                    // The loaded map becomes the active store and the old object is dropped. The
                    // new object gets the same internal listener that onCreate installs, so later
                    // changes are still rebroadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            EXTRA_AUDIO_CACHE);
                    // The loaded file may have been the pending one, so the pending switch is
                    // cleared here as well.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    cache.addListener(new AudioCacheStore.CacheChangeListener() {
                        @Override
                        public void onItemChanged(String key, CacheItem.CacheState newState) {
                            broadcastStatusChange(key, newState);
                            if (cacheListener != null)
                                cacheListener.onItemChanged(key, newState);
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Cancel and error leave the current cache and cacheFileName unchanged and
                    // only clear the in-flight load.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every outcome of the current save (saved, cancelled or error) clears the save state and then
     * loads any pending file. A switch therefore goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache already clears pendingFileName when the names match; clearing
                        // it again here covers the case where loadCache returns early.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients can call its methods
        // directly.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return (true);
    }

    /**
     * Broadcast helpers: each builds an intent with one of the actions above and the default
     * category, then adds the extras for that event.
     */
    final void broadcastDownloading(final String uri, final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String fileName, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, and the URI goes under EXTRA_FILE.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newState.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String theFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, theFileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String theFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, theFileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String theFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, theFileName);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        sendBroadcast(intent);
    }

    /**
     * Error with an empty EXTRA_FILE, used when no detail is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Error carrying a single string in EXTRA_FILE; the downloader receiver passes its error
     * message here.
     */
    final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Error carrying both the URI, under EXTRA_FILE, and a readable message; used when FileDeleter
     * fails.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }


}
