package com.welvitro.cakmadun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService with its helper services, as a client and Android use it; the audio comes
 * from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Reply actions are this prefix plus a suffix, for example BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.welvitro.cakmadun.AudioCache.broadcast.";
    /**
     * Extra keys, both those sent and those read from replies, are this prefix plus a name such as
     * "FROM_URI".
     */
    private static final String EXTRA = "com.welvitro.cakmadun.extra.";
    /**
     * Every response serves these bytes, so a byte-for-byte comparison with a cached file shows
     * that the whole body arrived.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * The .invalid domain is reserved and cannot resolve, so this URI serves only as a key in
     * cache maps and nothing fetches it here.
     */
    private static final String OLD = "http://host.invalid/old.mp3";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own runner.
     */
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * A download under /held/ stops after its first 1000 bytes until this is counted down.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Counts every request the server handles, so a test can show that a repeated download fetched
     * nothing new.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * Root URL of the server, with the port the system picked.
     */
    private String base;

    @Before
    public void serve() throws IOException {
        // Fills the body with i * 31 cut to a byte, so neighbouring bytes differ; for example i =
        // 9 gives 279, which casts to 23.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler at the root context answers every path and counts each request.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are labelled as a page and all others as MP3 audio; the page
            // case is the one a test expects to fail.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any bytes are sent, so the client knows the total
            // even when the body stops after 1000 bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before any hold, so a held download has already
                // started receiving data.
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/held/")) {
                    // Blocks here until the test or stop counts the latch down.
                    held.await();
                }
                // Sends the remaining 19000 bytes.
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        // With a pool of threads, a handler blocked on held does not hold up requests for other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releases any handler still waiting, so its thread can finish before the server stops.
        held.countDown();
        server.stop(0);
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is the shared prefix plus the
     * given name; the runner is passed in because one test uses a second runner.
     */
    private static Intent cacheIntent(ServiceRunner runner, String action) {
        return new Intent("com.welvitro.cakmadun.AudioCache.action." + action, null, runner.app,
                AudioCacheService.class);
    }

    /**
     * Writes a cache file that holds OLD as cached.
     */
    private void saveOldItemIn(String cacheFileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setCached(OLD, true);
        // Stored in the app's private files under the given name, so a test can later load, switch
        // to or merge it as a separate cache file.
        map.save(runner.app, cacheFileName);
    }

    /**
     * Sends a single DOWNLOAD intent for the URI and returns the service that handled it.
     */
    private AudioCacheService download(String uri) {
        return runner.start(cacheIntent(runner, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadCachesTheServedFileAndASecondRequestIsAnsweredFromTheCache() throws IOException {
        runner.start(cacheIntent(runner, "START"));
        final List<Integer> progress = new ArrayList<>();
        // Registered after the service's receiver, so it sees each progress in the notification.
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the progress the download notification shows at the moment each progress
                // broadcast arrives.
                Notification notification = shadowOf(runner.app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter("com.welvitro.cakmadun.FileDownloader.broadcast.PROGRESS") {{
                // An intent's categories must all be in the filter, so a filter without DEFAULT
                // would match only progress broadcasts that carry no category.
                addCategory(Intent.CATEGORY_DEFAULT);
            }});
        // Replies are recorded in arrival order: first DOWNLOADED, then ALREADY_IN_CACHE, then
        // DOWNLOADED again.
        List<Intent> replies = runner.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The query string lets a later check show that the cached name still ends in .mp3.
        String uri = base + "/music/song.mp3?x=1";

        AudioCacheService service = runner.start(cacheIntent(runner, "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        File file = new File(service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), replies.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The last progress shown must equal the full 20000 bytes.
        assertEquals(AUDIO.length, (int) progress.get(progress.size() - 1));
        // The autoplay PendingIntent's broadcast must be the first broadcast the app recorded.
        assertEquals("test.AUTOPLAY", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());

        // startDownload returns true even for a cached URI; the ALREADY_IN_CACHE reply comes only
        // once the queued work runs.
        assertTrue(service.startDownload(uri));
        runner.runAll();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", replies.get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asked to overwrite, the service passes the cache by; the downloader finds the finished
        // file and fetches nothing.
        runner.start(cacheIntent(runner, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(BROADCAST + "DOWNLOADED", replies.get(2).getAction());
        // All three downloads of this URI together made only one request to the server.
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutAConnectionOrForAPageADownloadFails() {
        List<Intent> errors = runner.listen(BROADCAST + "ERROR");
        String page = base + "/index.html";
        AudioCacheService service = download(page);

        // A page URI must end as ERROR, leaving no cache entry, no file and exactly one ERROR
        // reply.
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(1, errors.size());

        // With no active network, getActiveNetworkInfo returns null, and startDownload must then
        // refuse and take the service out of the foreground.
        shadowOf(runner.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/music/song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningAndAQueuedDownloadWithoutFiles() {
        AudioCacheService service = runner.start(cacheIntent(runner, "START"));
        // Both URIs are under /held/, so the first download stops after 1000 bytes and cannot
        // finish before the cancels arrive.
        String running = base + "/held/a.mp3";
        String queued = base + "/held/b.mp3";
        service.startDownload(running);
        service.startDownload(queued);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // The downloader gets both requests, then both cancels while the first is held.
        runner.deliverStarted();
        // Released only after both cancels have been delivered, so the running download ends by
        // cancellation rather than by finishing.
        held.countDown();
        runner.runAll();

        for (String uri : new String[] {running, queued}) {
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
            // Neither the file nor any part of it is left.
            String name = service.getCachedName(uri);
            // Matching on the cached name as a prefix also catches any partial file that begins
            // with that name.
            assertEquals(0, new File(service.getCacheDirectory()).list((dir, file) -> file.startsWith(name)).length);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/music/song.mp3";
        AudioCacheService service = download(uri);
        File file = new File(service.getFilePath(uri));
        List<Intent> deleted = runner.listen(BROADCAST + "DELETED");

        runner.start(cacheIntent(runner, "DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertFalse(file.exists());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // After a delete the item stays in the map, with status READY and no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void theSavedIndexIsLoadedByAFreshService() throws InterruptedException {
        String uri = base + "/music/song.mp3";
        AudioCacheService service = runner.start(cacheIntent(runner, "START"));
        service.setCurrentFile("songs.cache");
        download(uri);
        List<Intent> saved = runner.listen(BROADCAST + "SAVED");

        // No SAVED reply is expected for this conditional save.
        runner.start(cacheIntent(runner, "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(saved.isEmpty());
        runner.start(cacheIntent(runner, "SAVE_CACHE"));
        assertEquals("songs.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        // A change made after a save has written the file, but before its reply, is saved next.
        runner.deliver(cacheIntent(runner, "SAVE_CACHE"));
        runner.deliverStarted();
        runner.awaitWorkers();
        // The 2 ms pause puts the following status change on a later millisecond than the file
        // write that the delivered save made.
        Thread.sleep(2);
        service.setItemStatus(OLD, CacheItem.Status.QUEUED);
        runner.runAll();
        // This conditional save must write, because the fresh service below finds OLD, which only
        // this later status change added.
        runner.start(cacheIntent(runner, "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));

        // A new process: nothing is registered and a new service starts.
        ServiceRunner fresh = new ServiceRunner();
        List<Intent> loaded = fresh.listen(BROADCAST + "LOADED");
        List<Intent> errors = fresh.listen(BROADCAST + "ERROR");
        AudioCacheService second = fresh.start(cacheIntent(fresh, "START"));
        second.setCurrentFile("songs.cache");
        fresh.runAll();
        // Choosing the current file loads it and replies LOADED with its name.
        assertEquals("songs.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached(uri));
        assertEquals(service.getFilePath(uri), second.getFilePath(uri));
        assertTrue(second.containsItem(OLD));
        // LOAD_CACHE with no name reads the current file again.
        fresh.start(cacheIntent(fresh, "LOAD_CACHE"));
        // Reloading the current file sends a second LOADED reply.
        assertEquals(2, loaded.size());

        fresh.start(cacheIntent(fresh, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        // Loading a file that does not exist replies with exactly one ERROR.
        assertEquals(1, errors.size());
    }

    @Test
    public void entriesMadeBeforeAnyCacheFileIsChosenCarryOverToTheFirst() throws IOException {
        // later.idx already holds OLD as cached before the service starts.
        saveOldItemIn("later.idx");
        String uri = base + "/music/song.mp3";
        AudioCacheService service = download(uri);

        service.setCurrentFile("later.idx");
        assertTrue(service.isCached(uri));
        runner.runAll();

        // After the file loads, the download made before any file was chosen and the file's own
        // item are both present.
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(OLD));
    }

    @Test
    public void theCurrentFileReloadsAfterItWasLoadedByName() throws IOException {
        saveOldItemIn("copy.idx");
        AudioCacheService service = runner.start(cacheIntent(runner, "START"));
        service.setCurrentFile("a.idx");
        runner.runAll();
        List<Intent> loaded = runner.listen(BROADCAST + "LOADED");

        // Loading by name while a.idx is current sends no LOADED reply.
        runner.start(cacheIntent(runner, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.idx"));
        assertTrue(loaded.isEmpty());
        service.setCurrentFile("copy.idx");
        // Switching to the file loaded by name makes its items visible at once, before any further
        // work runs.
        assertTrue(service.isCached(OLD));
        runner.start(cacheIntent(runner, "LOAD_CACHE"));

        // A LOAD_CACHE with no name then reloads copy.idx and replies with its name.
        assertEquals("copy.idx", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteBringsInAnotherFilesItemsOnce() throws IOException {
        saveOldItemIn("other.cache");
        AudioCacheService service = runner.start(cacheIntent(runner, "START"));
        List<Intent> loaded = runner.listen(BROADCAST + "LOADED");

        service.mergeAndDelete("other.cache");
        runner.runAll();

        assertTrue(service.isCached(OLD));
        assertEquals(1, loaded.size());
        // A merge deletes the other file once its items are in.
        assertFalse(runner.app.getFileStreamPath("other.cache").exists());
        service.mergeAndDelete("other.cache");
        // Merging a file that no longer exists starts no service work.
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = base + "/music/song.mp3";
        AudioCacheService service = runner.start(cacheIntent(runner, "START"));
        service.setCurrentFile("a.cache");
        runner.runAll();
        List<Intent> downloaded = runner.listen(BROADCAST + "DOWNLOADED");
        service.startDownload(uri);
        // A failed and a cancelled download for that file end too.
        service.startDownload(base + "/index.html");
        service.startDownload(base + "/music/cancelled.mp3");
        service.cancelDownload(base + "/music/cancelled.mp3");
        runner.deliverStarted();
        runner.awaitWorkers();
        // The replies arrive after the client has moved on to another cache file.
        service.setCurrentFile("b.cache");
        runner.runAll();

        // The download is not recorded in the new current map; it is expected only in a.cache on
        // disk.
        assertFalse(service.containsItem(uri));
        AudioCacheMap recorded = AudioCacheMap.load(runner.app, "a.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
        assertEquals(recorded.getFilePath(uri), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(recorded.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientFollowsStatusChangesAndAFullCacheEvictsItsEldest() throws IOException {
        // onBind hands back the ServiceBinder, and getService gives the same service instance the
        // test then drives directly.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) runner
                .start(cacheIntent(runner, "START")).onBind(cacheIntent(runner, "START"))).getService();
        List<String> seen = new ArrayList<>();
        // Each status change is recorded as the file and status joined by a space.
        service.setStatusListener((file, status) -> seen.add(file + " " + status));
        List<Intent> changes = runner.listen(BROADCAST + "STATUS_CHANGE");
        List<Intent> deleted = runner.listen(BROADCAST + "DELETED");
        String eldest = "http://host.invalid/0.ogg";

        service.setItemProgressStatus(eldest, 100, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(eldest, true);
        File file = new File(service.getFilePath(eldest));
        file.getParentFile().mkdirs();
        // An empty file at the item's path gives eviction a real file to delete.
        file.createNewFile();
        runner.runAll();
        assertEquals(eldest + " DOWNLOADED", seen.get(0));
        assertEquals("DOWNLOADED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(100, service.getItem(eldest).progress);
        assertEquals(file.getName(), service.getCachedName(eldest));

        // Adds as many new items as the default cache size, so together with the eldest the map
        // holds one more entry than that size.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setDownloadProgress("http://host.invalid/" + i + ".ogg", 0);
        }
        runner.runAll();
        assertFalse(service.containsItem(eldest));
        assertFalse(file.exists());
        // The eviction is reported as a DELETED reply carrying the evicted URI.
        assertEquals(eldest, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void inAMergeTheOtherMapsItemsWin() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        AudioCacheMap other = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setStatus("b", CacheItem.Status.QUEUED);
        other.setStatus("a", CacheItem.Status.DOWNLOADED);

        map.merge(other);

        // An item found in both maps takes the other map's status, ERROR giving way to DOWNLOADED,
        // while an item found only in this map keeps its own.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));
    }
}
