package com.welvitro.cakmadun;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem for each source URI, eldest first, at most maxSize of
 * them. An item that would pass that size evicts the eldest, whose cached file is deleted. The
 * cached files lie in getDirectory(), each named from its URI's hash and its extension.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an evicted item was deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String source, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile CacheStatusSource.StatusListener statusListener;
    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            evict(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void evict(final CacheItem item) {
        if (item.cached) {
            final String path = getFilePath(item.source);
            new FileDeleter(success -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.source, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The item of the URI, made and added when the map has none.
     */
    private CacheItem itemFor(String source) {
        CacheItem item = items.get(source);
        if (item == null) {
            item = new CacheItem(source);
            items.put(source, item);
        }
        return item;
    }

    /**
     * Takes in every item of the other map; where both hold a URI, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                items.put(item.source, item);
            }
        }
    }

    public synchronized void setStatus(String source, CacheItem.Status status) {
        CacheItem item = itemFor(source);
        if (item.status != status) {
            item.status = status;
            CacheStatusSource.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(source, status);
            }
        }
    }

    public synchronized void setProgress(String source, int progress) {
        itemFor(source).progress = progress;
    }

    public synchronized void setProgressAndStatus(String source, int progress,
                                                  CacheItem.Status status) {
        setProgress(source, progress);
        setStatus(source, status);
    }

    public synchronized void setCached(String source, boolean cached) {
        itemFor(source).cached = cached;
    }

    public synchronized void setExtension(String source, String extension) {
        itemFor(source).extension = extension;
    }

    public synchronized boolean contains(String source) {
        return items.containsKey(source);
    }

    public synchronized boolean isCached(String source) {
        return getItem(source).cached;
    }

    public synchronized CacheItem.Status getStatus(String source) {
        return getItem(source).status;
    }

    /**
     * The item of the URI, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String source) {
        CacheItem item = items.get(source);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String source) {
        return getDirectory() + "/" + getCachedName(source);
    }

    /**
     * The SHA-1 of the URI in hex, followed by the item's extension.
     */
    public synchronized String getCachedName(String source) {
        String extension = getItem(source).extension;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(source.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, hash))
                    + (extension.isEmpty() ? "" : "." + extension);
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The extension of the last segment of the URI's path, without the dot; "" when it has none.
     */
    public String getExtension(String source) {
        String name = AudioCacheService.fileNameOf(Uri.parse(source).getPath());
        int dot = name.lastIndexOf('.');
        return (dot >= 0) ? name.substring(dot + 1) : "";
    }

    /**
     * The app's cache folder for audio, found without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getDataDirectory(),
                "data/com.welvitro.cakmadun/cache/audio").getPath();
    }

    /**
     * Writes the items, eldest first, to the file in the app's private files.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                json.put(new JSONObject()
                        .put("source", item.source)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("extension", item.extension));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a file that save wrote into a new map of the default size. A missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray json = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = map.itemFor(entry.getString("source"));
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.extension = entry.getString("extension");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
