package com.welvitro.cakmadun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread. Each
 * reply is a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that hands
 * back the request's extras, FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME among them. The file is
 * written beside TO_PATH and renamed when complete, so a file at TO_PATH is a finished one.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancels the downloads of FROM_URI that were requested at or before TIMESTAMP: the one
     * running stops, and queued ones are skipped.
     */
    public final static String ACTION_CANCEL = "com.welvitro.cakmadun.FileDownloader.action.CANCEL";

    /**
     * The time of the latest cancel of each URI. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra("com.welvitro.cakmadun.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI"));
        return (cancelTime != null)
                && (request.getLongExtra("com.welvitro.cakmadun.extra.TIMESTAMP", 0) <= cancelTime);
    }

    private Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent("com.welvitro.cakmadun.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File file = new File(request.getStringExtra("com.welvitro.cakmadun.extra.TO_PATH"));
        if (!request.getBooleanExtra("com.welvitro.cakmadun.extra.OVERWRITE", false) && file.exists()) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        if (isCancelled(request)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));

        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.welvitro.cakmadun.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.welvitro.cakmadun.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // A type such as "text/html; charset=utf-8" is compared by its part before the ';'.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(
                    "com.welvitro.cakmadun.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptableTypes != null) && unacceptableTypes.contains(type)) {
                throw new IOException("Unacceptable type " + type);
            }
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = reply(request, "PROGRESS");
                    progressIntent.putExtra("com.welvitro.cakmadun.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.welvitro.cakmadun.extra.TOTAL_BYTES", total);
                    send(progressIntent);
                }
            }
            if (isCancelled(request)) {
                partial.delete();
                send(reply(request, "CANCELLED"));
            } else if (partial.renameTo(file)) {
                send(reply(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            partial.delete();
            Intent error = reply(request, "ERROR");
            error.putExtra("com.welvitro.cakmadun.extra.ERROR_MESSAGE", e.toString());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
