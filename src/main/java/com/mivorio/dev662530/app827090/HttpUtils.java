package com.mivorio.dev662530.app827090;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for downloads.
 */
public class HttpUtils {
    /**
     * Receives the progress of downloadToFile.
     */
    public interface DownloadListener {
        /**
         * Bytes read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Told the bytes read so far; returns true to stop the download.
         */
        boolean onProgress(long bytesRead);

        /**
         * Told the length the server gives, or -1 when it gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a connection to url that asks for the accept type, when given. The third argument is
     * not used.
     */
    public static HttpURLConnection openConnection(String url, String accept, Object unused,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        final int pos = contentType.indexOf(';');
        if (pos >= 0) {
            contentType = contentType.substring(0, pos);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to file; an HTTP error throws. A download that fails or that the
     * listener stops leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream()) {
            listener.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[listener.getBufferSize()];
            long bytesRead = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                int filled;
                do {
                    // The buffer is filled before each write and progress report.
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    bytesRead += filled;
                    if (listener.onProgress(bytesRead)) {
                        return;
                    }
                } while (filled == buffer.length);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
