/*
 * Runs every download on one background thread, so requests are served in arrival order and never
 * at the same time. The queued set holds each URL that was accepted but has not finished, and the
 * cancelled set marks the URLs to abort. Both are concurrent sets because the main thread and the
 * worker both touch them. Replies carry all extras of the original request, so a receiver can tell
 * which download they concern. The service stops itself through stopIfIdle once nothing remains
 * queued.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * The CANCEL action stops a queued or running download of FROM_URI and removes its partial file.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.dorvarel.quranabdulrahmanalsudais.extra.";
    private static final String BROADCAST = "com.dorvarel.quranabdulrahmanalsudais.FileDownloader.broadcast.";
    /**
     * A single thread means one download at a time; later requests wait in the executor's queue
     * while their URL is already in queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * stopSelf(lastStartId) does nothing if a newer start command has arrived since, so a request
     * delivered after the idle check keeps the service running.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A missing intent or an empty URL starts no work; the service only checks whether it can
        // stop.
        final String url = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (url == null || url.length() == 0) {
            stopIfIdle();
        } else if ("com.dorvarel.quranabdulrahmanalsudais.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A queued URL is only flagged here. The worker notices the flag before it starts or
            // between reads, then deletes the partial file and sends CANCELLED itself.
            if (queued.contains(url)) {
                cancelled.add(url);
            } else {
                // Nothing runs for it (e.g. a QUEUED status left from an earlier run).
                reply("CANCELLED", intent, null);
                stopIfIdle();
            }
        } else if (queued.add(url)) {
            cancelled.remove(url);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The finally block runs even when download throws, so the URL always leaves
                    // both sets before the idle check.
                    try {
                        download(intent, url);
                    } finally {
                        queued.remove(url);
                        cancelled.remove(url);
                        stopIfIdle();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every pending URL is flagged before shutdownNow interrupts the worker, so the running
        // copy stops at its next chunk. Tasks still waiting in the executor are discarded without
        // running and send no reply.
        cancelled.addAll(queued);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        // Posting to the main looper makes stopSelf run on the main thread even when the worker
        // calls this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (queued.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        });
    }

    private void reply(String action, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + action);
        // The request's extras are added first and the extra ones after, so a key in extras
        // overrides the request's value.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request, String url) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // This check comes before any network access, so a URL cancelled while waiting in the
        // executor replies CANCELLED without connecting.
        if (cancelled.contains(url)) {
            reply("CANCELLED", request, null);
            return;
        }
        reply("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error = "Unacceptable content type " + type;
            } else {
                error = copy(connection, file, request, url);
            }
        } catch (IOException e) {
            // Falls back to toString for exceptions without a message, so ERROR_MESSAGE is never
            // null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error == null) {
            reply("DOWNLOADED", request, null);
            return;
        }
        // Every failure, including a cancellation, removes the partial file; the cancelled flag
        // then decides between a CANCELLED and an ERROR reply.
        file.delete();
        if (cancelled.contains(url)) {
            reply("CANCELLED", request, null);
        } else {
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "ERROR_MESSAGE", error);
            reply("ERROR", request, extras);
        }
    }

    // Copies the body into file with PROGRESS at each whole percent (or every 256 KiB when the
    // size is unknown); returns an error text, or null when the file is complete.
    private String copy(HttpURLConnection connection, File file, Intent request, String url) throws IOException {
        // getContentLength is an int, -1 when the size is unknown, and is clamped to 0 here. The
        // raw header, parsed as a long, replaces it when it parses, which covers sizes beyond int
        // range.
        long total = Math.max(0L, connection.getContentLength());
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                total = Long.parseLong(length.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long done = 0;
        // Starting at -1 makes the first chunk always report progress, even when its step is 0.
        long reported = -1;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked only after a read returns, so a cancel takes effect at the next buffer,
                // or once the read times out after 30 s.
                if (cancelled.contains(url)) {
                    return "Cancelled";
                }
                out.write(buffer, 0, count);
                done += count;
                // With total 1,000,000 the step becomes 1 at 10,000 bytes, giving at most about
                // 100 PROGRESS broadcasts. With an unknown size the step becomes 1 at 262,144
                // bytes.
                long step = total > 0 ? done * 100 / total : done / 262144;
                if (step != reported) {
                    reported = step;
                    Intent extras = new Intent();
                    extras.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    extras.putExtra(EXTRA + "TOTAL_BYTES", total);
                    reply("PROGRESS", request, extras);
                }
            }
        }
        // A body shorter than the announced length is an error; with an unknown size, any end of
        // stream counts as complete.
        return total > 0 && done < total ? "Incomplete download: " + done + " of " + total + " bytes" : null;
    }
}
