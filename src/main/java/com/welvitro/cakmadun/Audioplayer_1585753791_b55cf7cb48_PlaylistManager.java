/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * onHandleIntent picks the branch by action, and each outcome is reported through
 * LocalBroadcastManager broadcasts that carry the status name, filename or playlist id. The status
 * is kept both in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoading can read it through any ContextWrapper. The static loadedPlaylist is what expand and
 * save act on, so a load or setLoadedPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, before the worker sees them.
 */
package com.welvitro.cakmadun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to asynchronously load, build and save playlists.
 */
public class Audioplayer_1585753791_b55cf7cb48_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions of this class; also the name of its preferences.
     */
    private final static String PACKAGE_NAME = "com.welvitro.cakmadun.Audioplayer_1585753791_b55cf7cb48.PlaylistManager";

    /**
     * Extra keys use a different prefix from PACKAGE_NAME, so receivers must use these exact keys
     * rather than building them from getPackagePrefix.
     */
    private final static String EXTRA_PREFIX = "com.welvitro.cakmadun.PlaylistManager.extra.";

    private final static String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";

    private final static String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

    private final static String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

    /**
     * Broadcast when done with loading a playlist, so that an activity may
     * process (e.g. display) the playlist.
     */
    private final static String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when done with saving a playlist.
     */
    private final static String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when loading a playlist was impossible so that an activity may
     * attempt processing the playlist in another way.
     */
    private final static String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when done with expanding a playlist.
     */
    private final static String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for cancellation and for every failure of load, expand or save; receivers read
     * EXTRA_STATUS to tell which, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when present.
     */
    private final static String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, the
     * load branch uses one day, 24*60*60*1000 = 86400000 ms.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * This id and the three that follow name string-array resources that are read during expansion
     * and passed together to PlaylistBuilder.addTracks.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name, in the preferences file named
     * PACKAGE_NAME.
     */
    private final static String CONFIG_STATUS = "STATUS";

    /**
     * Send this action in an Intent to cancel an ongoing task of this class.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    /**
     * Static so it outlives a single service instance, which lets activities read it through
     * getLoadedPlaylist and lets later EXPAND or SAVE intents work on it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an Intent that loads the playlist with the given filename,
     * without checking the age of the saved playlist.
     * @param context The context to create the Intent in.
     * For example, an activity context can be passed.
     * @param filename The name of the file which contains the playlist.
     * @return Intent with action LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the context only resolves this service as the target component.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585753791_b55cf7cb48_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0, the test maxPlaylistAgeMsecs > 0 in loadPlaylist fails, so a saved file is read
        // whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age check needed
        return intent;
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread; volatile
     * makes each write visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1585753791_b55cf7cb48_PlaylistManager() {
        super(Audioplayer_1585753791_b55cf7cb48_PlaylistManager.class.getSimpleName());
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or builder the worker thread currently holds.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the status tells which,
     * except after a cancel, where it stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMsecs) {
        Playlist result = null;
        // A new loader for each call; keeping it in the field lets a cancel intent mark it
        // CANCELLED while open is still running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load.
                long currentTimeMsecs = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled()) {
                    // No playlist is returned
                } else if (playlistLoader.hasFailed()) {
                    // No playlist is returned
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: max age 86400000 and a file modified 90000000 ms before: age > max,
                    // so the result is null and the status is STALE. A modification time in the
                    // future gives a negative age, which is also stale.
                    long age = currentTimeMsecs - playlistLoader.lastModifiedMillis;
                	if ((maxPlaylistAgeMsecs > 0) && ((age < 0) || (age > maxPlaylistAgeMsecs))) {
                        // Too old (or from the future)?
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller stores it as
                        // loadedPlaylist and broadcasts it.
                        AudioService.playlistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to report NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
       		} catch (IOException e) {
    			e.printStackTrace();
       			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when no service instance exists. It returns UNKNOWN when no status has been stored.
     * valueOf gets an exact constant name because putStatus writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences config;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        config = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (config != null) {
            if (config.contains(CONFIG_STATUS)) {
                result = PlaylistStatus.valueOf(config.getString(CONFIG_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The trailing dot gives the common prefix of the action and broadcast strings, though not of
     * the extra keys.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Makes the given playlist the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces whatever an earlier load or expansion stored, so the next EXPAND or SAVE intent
        // works on this playlist.
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist most recently loaded, expanded or set.
     * @return The current playlist, or null if none has been set yet.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true iff a playlist is currently being expanded.
     * @param context Context wrapper that can call getSharedPreferences().
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) ==  PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff a playlist is currently loading or expanding.
     * @param context Context wrapper that can call getSharedPreferences().
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // SAVING does not count here, so a save in progress reports false.
        return (status ==  PlaylistStatus.LOADING) || (status ==  PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true iff a playlist is currently being saved or expanded.
     * @param context Context wrapper that can call getSharedPreferences().
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status ==  PlaylistStatus.SAVING) || (status ==  PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING because savePlaylist then holds its writer in the same
     * field, so a save in progress is not marked cancelled; a running or pending builder is
     * cancelled in any case.
     */
    @Override
    public void onDestroy() {
        // Stop background work that is still in progress
        if ( (status != PlaylistStatus.SAVING)
          && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( (playlistBuilder != null)
          && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. Each branch sets
     * its status first, so preference readers see LOADING, EXPANDING or SAVING while the work
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;

    	String playlistFilename;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String saveFilename;
        boolean saveAfterExpanding;

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies when the intent carries no max-age extra, as with a LOAD intent
                // not built by createLoadIntent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty name skips loading and reports ERROR_LOADING; a null name adds
                // no filename extra to the error.
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    loaded = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // read wins and any loaded playlist is neither broadcast nor stored. A builder
                    // still marked cancelled also counts here.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled())) { // on ongoing interrupt
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loaded != null) {
                        broadcastPlaylistLoaded(loaded, playlistFilename);
                    } else {
                        // The status tells receivers why no playlist was loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist, so an earlier load, set or expansion
                // must have filled it; otherwise ERROR_EXPANDING is sent with neither filename nor
                // id.
                loaded = loadedPlaylist;
                if (loaded != null) {
                    Playlist expanded;
                    // Kept so error broadcasts can name the playlist that failed to expand.
                    String oldPlaylistId = loaded.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving also needs the flag set to true; savePlaylist itself rejects a null
                    // or empty filename with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveFilename))
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expanded = null;
                        broadcastError(null, oldPlaylistId);
                        // Returns at once, leaving the status at CANCELLED_EXPANDING.
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the same id and title, and the copies below carry
                            // over the track, position, repeat mode and shuffle, so the expanded
                            // playlist resumes where the old one stood.
                            playlistBuilder = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                            if (playlistBuilder != null) {
                                String[] filenames;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypeIds;
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypeIds = resources.getStringArray(trackTypesResId);
                                playlistBuilder.currentTrack = loaded.currentTrack;
                                playlistBuilder.currentPosition = loaded.currentPosition;
                                playlistBuilder.repeatMode = loaded.repeatMode;
                                playlistBuilder.shuffle = loaded.shuffle;
                                expanded = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypeIds).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Builder cancellation is checked after build, so a cancel during addTracks
                    // throws away the result.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces loadedPlaylist,
                        // then the optional save runs. The save moves the status on to SAVING and
                        // then SAVED, so EXPANDED does not stay as the persisted value.
                        AudioService.playlistExpanded(expanded);

                        if (expanded != null) {
                            broadcastPlaylistExpanded(expanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when there is no playlist or filename.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work
        // already running on the worker thread. stopSelf ends the service, which in turn runs the
        // checks in onDestroy. The cancel intent is still passed to super, and onHandleIntent does
        // nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a loader that wraps toSave. Reassigning playlistLoader means onDestroy sees
     * this writer, which it skips while the status is SAVING.
     */
    private void savePlaylist(Playlist toSave, String saveFilename) {
        if ((toSave != null) && (saveFilename != null) && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            if (playlistLoader != null) {
                try {
					playlistLoader.write(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(saveFilename, null);
				}
            }
        } else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(saveFilename, null);
        }
    }

    /**
     * Sets the field before the preferences, so a broadcast sent right after carries the new name.
     * Every call runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(CONFIG_STATUS, status);
    }

    private void broadcastError(String playlistFilename, String oldPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus stored last, so each caller sets the failure status before
        // calling this.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (oldPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(Playlist loaded, String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loaded != null) // just in case
        {
            // Storing it here makes it the target of the next expand or save and visible through
            // getLoadedPlaylist before receivers react.
            loadedPlaylist = loaded;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist loaded) {
        // Broadcast ACTION_PLAYLIST_EXPANDED
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loaded != null) { // just in case
            loadedPlaylist = loaded;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
        }
        // Unlike the loaded broadcast, this one is sent even for a null playlist, just without an
        // id.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Puts a status in the PlaylistManager's private preferences.
     * @param key identifies the string value to be set.
     * @param status the value to be set.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences config;
        SharedPreferences.Editor editor;

        config = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (config != null) {
            editor = config.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() persists synchronously before returning, which is acceptable because
                // setStatus runs on the worker thread.
                editor.commit();
            }
        }
    }

}
