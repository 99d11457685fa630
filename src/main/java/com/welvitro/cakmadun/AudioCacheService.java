/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and hands the slow work to other
 * services through intents: FileDownloader fetches audio, and AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater read and write cache files. Their replies come back as local broadcasts to
 * four inner receivers, which match each reply against shared name fields (currentFileName,
 * savingFileName, loadingFileName) and the set of pending source URIs. Each reply then updates the
 * cache and re-broadcasts an AudioCache event for clients. A static registry keyed by cache file
 * name lets the saver and loader exchange maps with this service. onCreate must run first, since
 * it sets broadcastManager and registers the receivers. Each download() raises a
 * foreground-notification counter that a matching finishDownload lowers; when it reaches zero, a
 * pending save starts and the notification goes away.
 */
package com.welvitro.cakmadun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so
     * nothing that sends or registers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Names the cache file whose map is held in cache. Empty means no file has been chosen yet,
     * and setCurrentFile then merges the collected entries into the chosen file instead of saving
     * them first.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none. Reset to empty in onCreate and onDestroy and
     * by each saver reply that matches it.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty when none. Merge loads started by mergeAndDelete
     * do not set it.
     */
    private String loadingFileName;
    /**
     * Each saver reply for the name in flight loads this name when it is not empty, then clears
     * it. loadFile and a LOADED for the current name also clear it when the names match.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * AudioCacheMap calls this with the item source, the file name and the result. Success becomes
     * a DELETED broadcast. Failure becomes an ERROR broadcast whose FILE extra is the source and
     * whose message has the file name formatted into it. switchToFile and mergeCachedFile attach
     * it to each map that becomes the cache.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (source, filename, success) -> {
        if (success) {
            broadcastDeleted(source, filename);
        } else {
            broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * Replaced in onCreate only if it is null or AudioCacheMap.EMPTY; otherwise onCreate just
     * attaches statusListener to this map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Optional outside listener set through setStatusListener. When it is null, status changes are
     * only broadcast.
     */
    private CacheStatusSource.StatusListener listener;
    /**
     * Attached to each map that becomes the cache. Stamping lastChangeTime first means any item
     * status change makes hasPendingChanges true, so the next saveIfChanged writes the file. The
     * status travels as the enum's name() string, so receivers must convert it back with valueOf.
     */
    private CacheStatusSource.StatusListener statusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.STATUS", status.name());
        intent.putExtra("com.welvitro.cakmadun.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    };
    /**
     * Counts downloads running under the foreground notification. Example: two downloads raise it
     * to 2; when the first finishes it drops to 1 and the notification stays; when the second
     * finishes it reaches 0, a pending save starts and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Source URIs handed to FileDownloader that have not finished. Created lazily by addPending,
     * and set back to null by removePending when it empties, so null and empty mean the same
     * thing. Being a set, re-adding a URI has no effect.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. The initial notification in download and
     * the later PROGRESS updates therefore all change the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The same capacity value is passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call must be balanced by one finishDownload. It uses the same notification id that
     * PROGRESS updates post to, so those updates replace this notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a download finished for a cache file other than the current one, so
     * AudioCacheUpdater records the file in that other cache file. Returns without doing anything
     * if any of the three strings is null or empty.
     */
    private void startUpdater(String cacheFileName, String sourceUri, String destinationPath, Intent intent) {
        if ((cacheFileName == null) || cacheFileName.isEmpty()
                || (sourceUri == null) || sourceUri.isEmpty()
                || (destinationPath == null) || destinationPath.isEmpty()) {
            return;
        }

        Intent saveCacheIntent = new Intent("com.welvitro.cakmadun.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // Copying the downloader's extras first carries AUTOPLAY and AUTOPLAY_INTENT through
            // to the updater's reply. The three puts after it then take precedence over any extras
            // with the same keys.
            saveCacheIntent.putExtras(intent.getExtras());
        }
        saveCacheIntent.putExtra("com.welvitro.cakmadun.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        saveCacheIntent.putExtra("com.welvitro.cakmadun.extra.KEY", sourceUri);
        saveCacheIntent.putExtra("com.welvitro.cakmadun.extra.PATH", destinationPath);
        // Started as a foreground service because the updater runs under showCacheNotification.
        ContextCompat.startForegroundService(this, saveCacheIntent);
    }

    /**
     * Process-wide registry keyed by cache file name. It is created by the first registerMap call
     * with a non-empty key, and getCacheMap returns null until then.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the key, so registerMap("a", null) unregisters "a". A null or empty key
     * is ignored in both cases.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if ((key != null)&&(key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return ((key != null) && (key.length() > 0) && (cacheMaps != null))
                ? cacheMaps.get(key) : null;
    }

    /**
     * AudioCacheSaver and AudioCacheUpdater run in the foreground under this notification.
     */
    static void showCacheNotification(Service service) {
        // Uses the audio_cache channel created in onCreate, under an id separate from the download
        // notification's, so both can be shown at once.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * How AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater answer: a local broadcast of
     * the action that hands back the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Intent.putExtras(Intent) copies every extra of the request, so FILENAME, KEY, TIMESTAMP
        // and MERGE_AND_DELETE come back for the receivers here to match on.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /**
     * mergeAndDelete reads the same notfound_ key.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // The flag lives in the private "AudioCacheService" preferences, so it survives
            // restarts. apply writes it asynchronously. Once the flag is true, mergeAndDelete
            // never again starts a merge for that name.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing while a save of the same name is in flight. savingFileName is set before the
     * saver starts, and only the saver's SAVED, CANCELLED or ERROR reply for this name clears it.
     * The map is registered first so the saver can look it up by name through getCacheMap. The
     * save's start time goes with it as TIMESTAMP and comes back in the saver's reply.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)
                && (map != null) && (!fileName.equals(savingFileName))) {

            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            saveCacheIntent.putExtra("com.welvitro.cakmadun.extra.FILENAME", fileName);
            saveCacheIntent.putExtra("com.welvitro.cakmadun.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Sets currentFileName only after the map is swapped. The loader reply for this name compares
     * against currentFileName, and so do the downloader replies. With no map registered under the
     * name, a fresh map is registered and a load starts. The LOADED reply then calls back
     * here with remove=true, so whatever is registered under the name at that time becomes the
     * cache. With remove=true, the fresh map too takes the entries of the outgoing map.
     */
    private void switchToFile(String newFileName, boolean remove) {
        AudioCacheMap newCache = getCacheMap(newFileName);

        if (newCache != null) {
            // A map taken from the registry may not carry this service's listeners, so both are
            // set before it becomes the cache.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (remove && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        } else {
            AudioCacheMap outgoing = cache;
            // Stands in for the file's content until the LOADED reply swaps in the registered map.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            if (remove && (outgoing != null)) {
                cache.merge(outgoing);
            }
            registerMap(newFileName, cache);
            // Skipped by loadFile when the same name is already loading.
            loadFile(newFileName);
        }
        currentFileName = newFileName;
    }

    /**
     * Handles the LOADED reply of a merge-and-delete load. It returns false when the name is
     * empty, when the name is the current one, or when nothing is registered under it. Otherwise
     * the loaded map takes in the current cache's entries and becomes the cache under the current
     * name. The old file is then deleted, flagged not found and dropped from the registry. The
     * caller stamps lastChangeTime, so the merged result is saved under the current name later.
     */
    private boolean mergeCachedFile(String cacheFileName) {
        if ((cacheFileName != null)&&(cacheFileName.length() > 0)&&(!cacheFileName.equals(currentFileName))) {
            AudioCacheMap map = getCacheMap(cacheFileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteCallback;
                    map.statusListener = statusListener;
                    if ((map != cache) && (cache != null)) {
                        map.merge(cache);
                    }
                    cache = map;
                    // From here, getCacheMap for the current name returns the merged map.
                    registerMap(currentFileName, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loader read it from.
                File file = getFileStreamPath(cacheFileName);
                String deletePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The outcome of the delete is ignored. The not-found flag below is set either
                    // way.
                    new FileDeleter(success -> {
                        // Nothing to do once deleted
                    }).execute(deletePath);
                }
                // Keeps mergeAndDelete from starting another merge for this name, even if the file
                // could not be removed.
                markNotFound(this, cacheFileName);

                // Remove the map from the map registry
                if ((cacheFileName != null)&&(cacheFileName.length() > 0)&&(cacheMaps != null)) {
                    cacheMaps.remove(cacheFileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current cache under currentFileName only when changes are pending. With no current
     * file, startSaving ignores the empty name. Runs when the last download finishes and from
     * onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvitro.cakmadun.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are System.currentTimeMillis stamps. lastChangeTime moves on every item status
     * change and after a load or merge, and lastSaveTime moves on a matching saver SAVED to the time
     * that save started. A change made in the same millisecond as the save's start is not seen as
     * pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each caller sets content text, and PROGRESS also sets progress, on this one shared builder,
     * so each build reflects the last values set by any caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Setting the field back to null on empty lets isPending's null check cover both the null and
     * the empty case.
     */
    private void removePending(String sourceUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(sourceUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The clamp to 0 keeps the count from going negative if finishDownload is called more times
     * than downloads were started. stopForeground(true) also removes the notification.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/'. It looks for '\' only when there is no '/' at all.
     * Examples: "dir/b\c.mp3" gives "b\c.mp3", "dir\x.mp3" gives "x.mp3", a path with neither
     * separator comes back unchanged, and null gives "".
     */
    static String fileNameOf(String filePath) {
        if (filePath == null) return "";
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            filePath = filePath.substring(index + 1);
        }

        return filePath;
    }

    /**
     * Writes the current cache under the given name, whichever name is current.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Handles replies from AudioCacheUpdater, matched by the KEY extra holding the source URI.
     * Example: a download for another file ends while the current cache does not hold its URI, so
     * FileDownloaderReceiver leaves it pending and starts the updater; this SAVED reply then
     * removes it and counts it down. If the current cache did hold the URI, it was already removed
     * there, so here only the DOWNLOADED broadcast goes out.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();

            if ("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.SAVED".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.KEY");

                if (fromUri != null && !fromUri.isEmpty()) {
                    String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are present because startUpdater copied the
                    // downloader's extras and the reply hands them back. A cancelled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("com.welvitro.cakmadun.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvitro.cakmadun.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, cacheFileName);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, cacheFileName);
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.KEY");

                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.ERROR".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.KEY");

                // An update error likewise only ends the count, without an ERROR broadcast.
                if (fromUri != null && !fromUri.isEmpty() && isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Each of the three replies for the save in flight clears savingFileName and then starts the
     * queued pendingLoadFileName, if any. A queued load therefore runs only after the save ends,
     * whatever the outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.welvitro.cakmadun.AudioCacheSaver.broadcast.SAVED".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                // Replies for any name other than the one in flight are ignored. Only a matching
                // SAVED moves lastSaveTime forward, to the time that save started, which is what
                // makes hasPendingChanges false again. A change made while it ran stays pending.
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // If the reply has no TIMESTAMP, the time of the reply is used instead, which
                    // marks every change up to now as saved.
                    lastSaveTime = intent.getLongExtra("com.welvitro.cakmadun.extra.TIMESTAMP",
                            System.currentTimeMillis());

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.welvitro.cakmadun.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheSaver.broadcast.CANCELLED".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Clients receive AudioCache CANCELLED carrying the saved name.
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheSaver.broadcast.ERROR".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Clients receive the generic ERROR with an empty FILE and no message.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Adding a URI that is already present has no effect, since the field is a set.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Does nothing while the same name is loading. loadingFileName is cleared by the loader
     * replies for that name, LOADED included whether or not the name is current, and also by
     * LOADED for the current name.
     */
    final void loadFile(String cacheFileName) {
        if ((cacheFileName != null)&&(cacheFileName.length() > 0)&&(!cacheFileName.equals(loadingFileName))) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.welvitro.cakmadun.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            // Started as a plain service, not in the foreground. Its replies reach
            // AudioCacheLoaderReceiver.
            startService(loadCacheIntent);
            // Clearing the queue here keeps a later saver reply from loading the same name a
            // second time.
            if (cacheFileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * This setter and the ones that follow act on whichever map is the cache at call time, and
     * they do nothing after onDestroy has set cache to null.
     */
    public final void setDownloadProgress(String fromUri, int value) {
        if (cache != null) {
            cache.setProgress(fromUri, value);
        }
    }

    public final void setItemProgressStatus(String fromUri, int status, CacheItem.Status value) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, status, value);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status value) {
        if (cache != null) {
            cache.setStatus(fromUri, value);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvitro.cakmadun.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the cached flag of one item, by hash, in the current cache.
     */
    public final void setItemFlag(String itemHash, boolean value) {
        if (cache != null) {
            cache.setCached(itemHash, value);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is served from the cache, or when it
     * is queued with FileDownloader. It returns false when there is no cache, the URI is empty, or
     * there is no network. Example: an uncached URI while offline raises the count from 0 to 1,
     * then finishDownload drops it back to 0, starts a save if one is pending, removes the
     * notification and returns false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // Checked before the notification so that a repeated request does not raise
        // activeDownloads a second time.
        if (isPending(fromUri)) {
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        // showForegroundNotification has already raised activeDownloads, so each early return
        // below calls finishDownload to lower it again.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // With overwrite false, an item counts as cached only if its file still exists. A
                // flagged item whose file is gone is downloaded again.
                if (cache.isCached(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        finishDownload();
                        return true;
                    }
                }
            }
            if (NetworkUtils.isConnected()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File file = new File(cache.getDirectory());
                // Creates the cache directory so the downloader can write to it. The result of
                // mkdirs is not checked.
                file.mkdirs();

                String extension = cache.getExtension(fromUri);
                // Stores the extension on the item before getFilePath is called for TO_PATH below.
                cache.setExtension(fromUri, extension);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file name. When a reply arrives,
                // FileDownloaderReceiver compares this tag with currentFileName to decide whether
                // the result belongs to the map in memory or must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.welvitro.cakmadun.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.welvitro.cakmadun.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.welvitro.cakmadun.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // From here on, a DOWNLOADED, CANCELLED or ERROR reply for this URI is what calls
                // finishDownload.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when the cache is null, the URI is null or empty, or there is no network.
        finishDownload();
        return false;
    }

    /**
     * Returns an empty string when there is no cache.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvitro.cakmadun.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage sends the same
     * action with both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Expects a non-null name. It asks AudioCacheLoader to read another cache file with
     * MERGE_AND_DELETE, whose LOADED reply goes to mergeCachedFile and whose FILE_NOT_FOUND reply
     * sets the not-found flag. The request is skipped for the current name and for names already
     * flagged.
     */
    public final void mergeAndDelete(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean noMerge = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    noMerge = settings.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!noMerge && (!cacheFileName.equals(currentFileName))) {
                Intent mergeCacheIntent = new Intent(this, AudioCacheLoader.class);
                mergeCacheIntent.putExtra("com.welvitro.cakmadun.extra.FILENAME", cacheFileName);
                mergeCacheIntent.putExtra("com.welvitro.cakmadun.extra.MERGE_AND_DELETE", true);
                // loadingFileName is not set here. Loader replies for merges are told apart by the
                // MERGE_AND_DELETE extra coming back in them.
                startService(mergeCacheIntent);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Each branch checks first for the merge flag, then for the
     * current name or the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.welvitro.cakmadun.AudioCacheLoader.broadcast.LOADED".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.welvitro.cakmadun.extra.MERGE_AND_DELETE", false)) {
                        // Only a merge that actually took place stamps a change and announces
                        // LOADED.
                        if (mergeCachedFile(cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        switchToFile(cacheFileName, true);
                        if (cacheFileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Stamping the change means the next saveIfChanged writes the combined
                        // entries.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    } else if (cacheFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheLoader.broadcast.CANCELLED".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.welvitro.cakmadun.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                if (intent.getBooleanExtra("com.welvitro.cakmadun.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that does not exist is flagged, so later mergeAndDelete calls
                    // skip it. Clients get no broadcast.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.welvitro.cakmadun.AudioCacheLoader.broadcast.ERROR".equals(broadcast)) {
                String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

                // Merge errors are dropped silently and no flag is set, so a later mergeAndDelete
                // tries again.
                if (!intent.getBooleanExtra("com.welvitro.cakmadun.extra.MERGE_AND_DELETE", false)) {
                    if ((cacheFileName != null) && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sends ERROR with a message and the affected file or source in FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.welvitro.cakmadun.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Expects a non-null path. The same name does nothing. When no name is current yet, the switch
     * merges, so entries collected before any file was chosen move into the chosen file's map.
     * Otherwise the outgoing map is registered and saved under its old name before the switch,
     * which then does not merge. Example: from "a" to "b", it registers "a", saves "a", then calls
     * switchToFile("b", false).
     */
    public final void setCurrentFile(String fileNamePath) {

        if (fileNamePath.length() > 0) {
            if (cache != null) {
                if (fileNamePath.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchToFile(fileNamePath, true);
                    return;
                }
                registerMap(currentFileName, cache);
                // This save is started even when hasPendingChanges is false.
                saveFile(currentFileName);
            }
            // With cache null, as after onDestroy, the switch runs directly without saving
            // anything.
            switchToFile(fileNamePath, false);
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts as current when its AUDIO_CACHE_FILENAME tag
     * equals the current name. Replies for other files still update the map in memory when it
     * holds their source URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.AUDIO_CACHE_FILENAME");
            boolean current = (cacheFileName != null) && cacheFileName.equals(currentFileName);

            if ("com.welvitro.cakmadun.FileDownloader.broadcast.DOWNLOADING".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Adding the URI here also tracks downloads that were not started through
                    // download(). Because pendingDownloads is a set, a repeat add changes nothing.
                    if (current || (cache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.welvitro.cakmadun.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.welvitro.cakmadun.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.welvitro.cakmadun.FileDownloader.broadcast.DOWNLOADED".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean done = false;
                    String toPath = "";
                    if (current || (cache.contains(fromUri))) {
                        toPath = intent.getStringExtra("com.welvitro.cakmadun.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.welvitro.cakmadun.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welvitro.cakmadun.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before removePending, so it reflects whether this download was
                        // still being counted. A current reply always counts as done.
                        done = current || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (done) {
                            finishDownload();
                        }
                    }

                    // Any reply for another cache file also goes to AudioCacheUpdater, so that
                    // file records the download, even when the map in memory was already updated
                    // above.
                    if (!current) {
                        toPath = intent.getStringExtra("com.welvitro.cakmadun.extra.TO_PATH");
                        startUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.welvitro.cakmadun.FileDownloader.broadcast.PROGRESS".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || (cache.contains(fromUri))) {
                        // PROGRESS_BYTES and TOTAL_BYTES default to 0 when absent, and both are
                        // cast to int for setProgress.
                        long progress = intent.getLongExtra("com.welvitro.cakmadun.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.welvitro.cakmadun.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.welvitro.cakmadun.extra.TO_PATH");
                        String contentText = (toPath != null) ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.welvitro.cakmadun.FileDownloader.broadcast.CANCELLED".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The item is marked CANCELLED, and the count drops only if the download was
                    // still being counted.
                    if (current || (cache.contains(fromUri))) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean wasActive = current || isPending(fromUri);
                        if (wasActive) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    } else if (isPending(fromUri)) {
                        // A download for another cache file ends here too.
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.welvitro.cakmadun.FileDownloader.broadcast.ERROR".equals(broadcast)) {
                String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || (cache.contains(fromUri))) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.welvitro.cakmadun.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is sent without a FILE extra. Otherwise
                        // the generic error goes out.
                        if ((errorMessage != null) && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.welvitro.cakmadun.extra.ERROR_MESSAGE", errorMessage);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    } else if (isPending(fromUri)) {
                        // A download for another cache file ends here too.
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URI and when nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED reply then comes back through
     * FileDownloaderReceiver, which counts the download down.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.welvitro.cakmadun.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welvitro.cakmadun.extra.FROM_URI", fromUri);
                intent.putExtra("com.welvitro.cakmadun.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welvitro.cakmadun.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is flagged cached: the file is deleted asynchronously, the
     * flag is cleared at once when the file is already gone, or nothing is done when the path is
     * empty. It returns false when there is no cache, the URI is empty, there is no network, or
     * the item is not cached.
     */
    public final boolean delete(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkUtils.isConnected()) {
                    final String path;
                    if (cache.isCached(fromUri)) {
                        path = cache.getFilePath(fromUri);
                        if ((path != null)&&(path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback runs after the deletion finishes and acts on
                                // whichever map is the cache at that moment.
                                new FileDeleter(success -> {
                                    if (success) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the flag is cleared and no DELETED
                                // broadcast is sent.
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        // Without a cache, it returns CacheItem.empty() rather than null.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    @Override
    public void setStatusListener(CacheStatusSource.StatusListener listener) {
        // Holds one listener; a new call replaces it, and null stops forwarding.
        this.listener = listener;
    }

    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    public final String getCachedName(String itemHash) {
        return (cache != null) ? cache.getCachedName(itemHash) : "";
    }

    /**
     * Tells clients a cache file's entries are now in memory.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welvitro.cakmadun.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvitro.cakmadun.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing; all setup happens in onCreate.
     */
    public AudioCacheService() {

    }

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder is created for every bind and gives clients direct access to this service.
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later, the audio_cache channel must exist before any of the notifications
     * built here can be shown. It is created with low importance, hidden on the lock screen, and
     * with no badge, lights or vibration. Each receiver is registered only if its field is null,
     * so the receivers are registered once per service instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for foreground notifications.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Makes status changes on the initial map stamp lastChangeTime and be broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvitro.cakmadun.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welvitro.cakmadun.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welvitro.cakmadun.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welvitro.cakmadun.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welvitro.cakmadun.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvitro.cakmadun.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so startSaving accepts any name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvitro.cakmadun.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welvitro.cakmadun.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so loadFile accepts any name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welvitro.cakmadun.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so later replies no longer touch this state. saveIfChanged
     * must run before cache is set to null. The saver can still reach the map through the registry
     * entry that startSaving added, but its reply will not be heard. The listeners are then
     * detached, so a map kept in the registry no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. SAVE_CACHE and LOAD_CACHE fall back to the current
     * name when FILENAME is empty. If both names are empty, startSaving or loadFile ignores the
     * request. With ONLY_IF_CHANGED, the save runs only when changes are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.welvitro.cakmadun.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.welvitro.cakmadun.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }

            if (!intent.getBooleanExtra("com.welvitro.cakmadun.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveFile(cacheFileName);
            }
        } else if (action.equals("com.welvitro.cakmadun.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");

            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }

            loadFile(cacheFileName);
        } else if (action.equals("com.welvitro.cakmadun.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.welvitro.cakmadun.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI"),
                    intent.getBooleanExtra("com.welvitro.cakmadun.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.welvitro.cakmadun.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.welvitro.cakmadun.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.welvitro.cakmadun.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

}
