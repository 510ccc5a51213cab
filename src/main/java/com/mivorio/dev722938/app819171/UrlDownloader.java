package com.mivorio.dev722938.app819171;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url to a file over HttpURLConnection.
 */
public final class UrlDownloader {
    /**
     * Gives the buffer size, is told the length (0 when unknown) and, after each full buffer,
     * the bytes so far; onProgress returning true stops the download.
     */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    /**
     * Sends acceptHeader as Accept. A status other than 200, a Content-Type in skipMimeTypes or a
     * failed read or write throws IOException. A failed or stopped download leaves no file.
     * Returns false when the callback stopped it.
     */
    public static boolean download(String url, File dest, String acceptHeader, Collection<String> skipMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the part before ";" is matched, trimmed and case-sensitive: "text/html;
            // charset=UTF-8" is checked as "text/html".
            if (type != null && skipMimeTypes != null && skipMimeTypes.contains(type.split(";")[0].trim()))
                throw new IOException(url + ": unacceptable content type " + type);
            // getContentLength gives -1 when the length is unknown or too large for an int; both
            // are reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            // The file is opened only after the checks pass, so a rejected response never touches
            // it; opening it empties an existing file.
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                // getBufferSize must be positive.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytes = 0;
                int read = 0;
                while (read >= 0) {
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends, so progress comes per
                    // full buffer plus one last short, possibly empty, write: 2500 bytes in
                    // 1024-byte buffers report 1024, 2048, 2500.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0)
                        filled += read;
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    if (callback.onProgress(bytes))
                        return false;
                }
                complete = true;
                return true;
            } finally {
                out.close();
                in.close();
                // Deleted after the streams close, on a stop or on any exception thrown while
                // reading or writing.
                if (!complete)
                    dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
