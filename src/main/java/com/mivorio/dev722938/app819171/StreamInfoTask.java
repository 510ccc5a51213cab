/*
 * load builds the status page address from the stream uri and fetches the page with a ten-second
 * connect and read timeout. It then stores the parsed result in the info field inherited from
 * AssetLoadTask. A failure of any kind reaches the caller as an IOException.
 */
package com.mivorio.dev722938.app819171;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's host.
 */
public class StreamInfoTask extends AssetLoadTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public StreamInfoTask(AssetLoadCallback callback) {
        super(callback);
    }

    @Override
    protected void load(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The servers answer the status page only to browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            info = LoadResult.parse(body.toString("UTF-8"));
        } catch (IllegalArgumentException e) {
            // Parse failures are rethrown as IOException so callers handle a single exception
            // type; only the message is kept, not the cause.
            throw new IOException(e.getMessage());
        } finally {
            // Runs on every path, including the error paths, so the connection is always released.
            connection.disconnect();
        }
    }
}
