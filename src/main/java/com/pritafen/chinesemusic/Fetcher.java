/*
 * Reads a URL's response on a new thread and hands it to a FetchListener. A status of 400 or more
 * is reported as error -3; otherwise the headers are kept along with the body's first 10 bytes,
 * plus the ID3v2 tag when those bytes start one. An I/O or runtime failure is reported as error
 * -1. On every path onResult is called exactly once at the end, with null after any error, so a
 * listener can treat it as the completion signal.
 */
package com.pritafen.chinesemusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the status, the headers and the start of the body of a URL on a background thread:
 * enough of the body for an ID3v2 tag, nothing of a body without one (a stream never ends).
 */
public class Fetcher {

    /** The most of a tag that is read. */
    static final int MAX_TAG_BYTES = 256 * 1024;
    /**
     * Used as both the connect and the read timeout, so a stalled server fails with error -1 after
     * 15 seconds without data.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Both methods are called on the fetch thread. On failure onError comes first, then
     * onResult(null).
     */
    public interface FetchListener {
        void onResult(FetchResult result);

        /** code -1: an I/O error; code -3: an HTTP error status. */
        void onError(String message, int code);
    }

    private final String url;
    private final FetchListener listener;

    public Fetcher(String url, FetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        // Each call starts its own thread, and the listener is called on that thread, never on the
        // caller's.
        new Thread(this::fetch, "Fetcher").start();
    }

    private void fetch() {
        FetchResult result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status >= 400) {
                listener.onError("HTTP " + status + " " + connection.getResponseMessage(), -3);
            } else {
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        // Only the first value of a header is kept, and the null key of the status
                        // line is skipped. Lower-casing lets PlaylistData find names such as
                        // icy-name whatever case the server used.
                        headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    result = new FetchResult(headers, readTag(in));
                }
            }
        } catch (IOException | RuntimeException e) {
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after disconnect on every path; result is still null when the status was an
        // error or an exception was caught.
        listener.onResult(result);
    }

    /** Reads the 10-byte ID3v2 header and, when there is a tag, the tag itself. */
    private static byte[] readTag(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, 10);
        byte[] head = out.toByteArray();
        if (head.length == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // The tag size excludes the 10 header bytes already read, so a 257-byte tag yields 267
            // bytes in all; a tag larger than MAX_TAG_BYTES is cut there.
            copy(in, out, Math.min(PlaylistData.syncsafe(head, 6), MAX_TAG_BYTES));
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops after count bytes or at end of stream, so a short body yields fewer bytes instead
        // of an error; each read asks for no more than is still owed.
        while (count > 0 && (n = in.read(buffer, 0, Math.min(count, buffer.length))) > 0) {
            out.write(buffer, 0, n);
            count -= n;
        }
    }
}
