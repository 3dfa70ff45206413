/*
 * Streams one HTTP response body into a file. The status and content type are checked before any
 * byte is written, and progress goes to a ProgressListener that can stop the transfer. The
 * finished flag is true only when all bytes were written and no onProgress call asked to stop. In
 * the outer finally, it decides whether the file is kept or deleted.
 */
package com.pritafen.chinesemusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
final class DownloadHelper {

    interface ProgressListener {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getProgressStep();

        /**
         * Returns true to stop the download; the partial file is then deleted.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long total);
    }

    private DownloadHelper() {
    }

    /**
     * A status of 400 or more, or a Content-Type (without its parameters) in
     * unacceptableMimeTypes, is an IOException. The total comes from Content-Length (-1 when the
     * server sends none). onProgress is called every getProgressStep() bytes and once at the end;
     * when it returns true the download stops and the file is deleted. A failed download deletes
     * its partial file too.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean finished = false;
        try {
            if (acceptHeader != null) {
                // Request headers must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set must hold
                // lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength is -1 when the server sends no length or when the length is above
            // Integer.MAX_VALUE.
            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Example with a step of 10000 and full 8192-byte reads: no call at 8192, a
                    // call at 16384, none at 24576 and the next at 32768. A step of 0 or less
                    // calls onProgress on every read.
                    if (bytes - reported >= listener.getProgressStep()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped) {
                    // This final call comes even right after a step call, and if it returns true
                    // the fully written file is still deleted.
                    stopped = listener.onProgress(bytes);
                }
            } finally {
                // out is closed by try-with-resources before this finally closes in.
                in.close();
            }
            finished = !stopped;
        } finally {
            connection.disconnect();
            if (!finished) {
                file.delete();
            }
        }
    }
}
