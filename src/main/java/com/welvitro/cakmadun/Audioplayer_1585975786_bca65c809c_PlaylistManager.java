/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent action, and reports each outcome to clients through local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll it through readStatus and the is... helpers without reaching the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then work on, so a load must succeed before either has anything to use. Cancel requests are
 * handled in onStartCommand on the main thread, ahead of the queue, by setting a flag and
 * cancelling any live loader or expander.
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

public class Audioplayer_1585975786_bca65c809c_PlaylistManager extends IntentService {
	/**
	 * Prefix for an Intent's "action" string.
	 */
	public final static String PACKAGE_PREFIX =
			"com.welvitro.cakmadun.Audioplayer_1585975786_bca65c809c.PlaylistManager.";
	/**
	 * Load an existing playlist from a file.
	 * File name is expected as extra under PlaylistManager.extra.FILENAME.
	 *
	 * By default, the system will not attempt to load a playlist older than
	 * 86400000 milliseconds (1 day). Override this default by setting the
	 * MAX_AGE_MILLISECS extra.
	 *
	 * To disable check for stale playlists, set MAX_AGE_MILLISECS to zero.
	 */
	public final static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

	/**
	 * Expand an existing playlist in-place.
	 */
	public final static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	/**
	 * Save the current playlist to the file given under EXTRA_FILENAME.
	 */
	public final static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	/**
	 * Cancel any loading or expanding activity that may be in progress.
	 */
	public final static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/*
	 * *****************************************************************************
	 * Constants used in the INTENTS received and sent by PlaylistManager
	 *****************************************************************************
	 */
	public final static String EXTRA_PREFIX = "com.welvitro.cakmadun.PlaylistManager.extra.";
	/**
	 * The four RES_ID extras carry string-array resource IDs that ACTION_EXPAND resolves into
	 * track files, titles, descriptions and types; each is read with a default of 0.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read by load, save and save-after-expand, and echoed back in saved, loaded, not-loaded and
	 * some error broadcasts.
	 */
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; only a value above zero turns the age check on in loadPlaylist.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so a receiver can tell,
	 * for example, NOT_FOUND from STALE.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/*
	 * *****************************************************************************
	 * Constants used in the broadcast messages
	 *****************************************************************************
	 */
	public final static String BROADCAST_PREFIX =
			"com.welvitro.cakmadun.Audioplayer_1585975786_bca65c809c.PlaylistManager.broadcast.";
	/**
	 * Error broadcasts always carry EXTRA_STATUS and add the filename or playlist ID only when
	 * they are non-null.
	 */
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";


	/**
	 * Static, so it is shared by every instance of the service in the process; load and expand set
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and every save; the main thread may mark it CANCELLED while the
	 * worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; load checks it after reading and expand checks it before
	 * building.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1585975786_bca65c809c_PlaylistManager() {
        super("Audioplayer_1585975786_bca65c809c_PlaylistManager");
	}

	/**
	 * Builds an explicit ACTION_LOAD intent aimed at this service class, so no intent filter is
	 * needed to deliver it.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		Intent intent = new Intent(Audioplayer_1585975786_bca65c809c_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1585975786_bca65c809c_PlaylistManager.class);
		intent.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of zero disables the check for stale playlists.
		intent.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Opens the file, checks its age, then reads it, returning null on any failure with the reason
	 * left in status. Age is now minus lastModifiedMillis: with a limit of 86400000, a file
	 * modified 90000000 ms ago gives an age above the limit and STALE; a modification time in the
	 * future gives a negative age, which is stale too.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxPlaylistAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward its age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled during open without failing, neither branch runs,
				// status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.lastModifiedMillis;
					if (maxPlaylistAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// The loader is told only after the status is already FRESH.
					AudioService.playlistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				result = null;
				// This handler must come before the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the same preference file and key that saveStatus writes, returning UNKNOWN when no
	 * status has been stored yet; values are stored only as enum names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper
				.getSharedPreferences("com.welvitro.cakmadun.Audioplayer_1585975786_bca65c809c.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, such as a save before any load, or a null or empty filename gives
	 * ERROR_SAVING and an error broadcast with no write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist performs the write; it also becomes the field onDestroy
		// checks, which leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
            /* Blocking call. Have to keep it on the background thread
             * since it might take a long time to finish.
             */
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy always move
	 * together.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1585975786_bca65c809c_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.welvitro.cakmadun.Audioplayer_1585975786_bca65c809c.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value; blocking is acceptable on this worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first and the broadcast then
	 * carries it.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audioplayer_1585975786_bca65c809c_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return Audioplayer_1585975786_bca65c809c_PlaylistManager.readStatus(wrapper) ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = Audioplayer_1585975786_bca65c809c_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = Audioplayer_1585975786_bca65c809c_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        /* We're going to need a broadcast manager for sending messages back
         * to clients.
         */
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* If a save operation is under way, let it finish instead of
		 * cancelling the loader.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The state is set directly, the same way onStartCommand cancels a loader.
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// Unlike the loader, a running expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; a null intent is ignored and
	 * ACTION_CANCEL does nothing here, since onStartCommand already handled it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			/* Pick up parameter or use default
			 */
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 is 24 × 60 × 60 × 1000 ms, one day, used when the extra is
            // absent.
            final long maxPlaylistAge = intent.getLongExtra
                    (
                            EXTRA_MAX_AGE_MILLISECS,
                            86400000
                    );
			// A missing or empty filename fails before any file access, with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			/* Do the actual work here in this member function: blocking call
			 */
			Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
			/* If the cancel flag has been set, or if the loader or the
			 * expander was cancelled, no more work should be done.
			 */
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancellation is checked before the result, so a playlist read before the flag
				// was seen is discarded.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audioplayer_1585975786_bca65c809c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Make the playlist available to all clients.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_FILENAME, filename);
					broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A null result covers STALE, NOT_FOUND, ERROR_LOADING, and a cancelled open that
				// left LOADING; EXTRA_STATUS tells them apart.
				Intent broadcast = new Intent();
				broadcast.setAction(Audioplayer_1585975786_bca65c809c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist that was loaded before.
			Playlist sparsePlaylist = Audioplayer_1585975786_bca65c809c_PlaylistManager.getCurrentPlaylist();
			// Expansion needs a playlist from an earlier successful load or expand.
			if (sparsePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = sparsePlaylist.id, filename;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a null filename does not turn saving off; savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived earlier stops expansion before any resources are read.
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sparsePlaylist.id);
				return;
			} else if (sparsePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the sparse playlist's id and title, and the lines below
					// copy its remaining metadata so the expanded playlist keeps them.
					expander = new Playlist.PlaylistBuilder(sparsePlaylist.id,
							sparsePlaylist.title);
					if (expander != null) {
						/* Now let's resolve resource IDs
						 */
						String[] files = resources.getStringArray(filesResId);
		                String[] titles = resources.getStringArray(titlesResId);
		                String[] desc = resources.getStringArray(descriptionsResId);
		                String[] types = resources.getStringArray(trackTypesResId);
		                expander.description = sparsePlaylist.description;
		                expander.artwork = sparsePlaylist.artwork;
		                expander.author = sparsePlaylist.author;
		                expander.language = sparsePlaylist.language;
		                expandedPlaylist = expander.addTracks(files, titles, desc, types).build();
		            } else {
		            	expandedPlaylist = null;
		            }
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}

			// The builder's cancel state wins over a result, so a cancel during addTracks or build
			// reports CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
                // We were cancelled by the user
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service hears of the new playlist before the shared reference is
				// replaced and clients are told.
				AudioService.playlistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audioplayer_1585975786_bca65c809c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Make the expanded playlist available to all clients.
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(Audioplayer_1585975786_bca65c809c_PlaylistManager.EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the expanded broadcast, so clients get PLAYLIST_EXPANDED
				// before any PLAYLIST_SAVED.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is shared now; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audioplayer_1585975786_bca65c809c_PlaylistManager.getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// No action to take here
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				/* Nothing is left to do once cancelled, so stop the
				 * service.
				 */
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
