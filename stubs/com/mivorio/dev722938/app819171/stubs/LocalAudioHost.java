/*
 * Stand-in for the remote host that track urls point at (the real host is unknown and not
 * reachable here): serves the files of one folder over HTTP on 127.0.0.1, with the Content-Type
 * guessed from the file name (.mp3 audio/mpeg, .html text/html) and 404 for a missing file.
 * A delay per 64 KiB chunk stands in for a slow network. Tests start it on port 0 and use url();
 * by hand: java LocalAudioHost FOLDER [PORT].
 */
package com.mivorio.dev722938.app819171.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalAudioHost {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalAudioHost(final File folder, int port, final int chunkDelayMillis) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < data.length; i += 65536) {
                    out.write(data, i, Math.min(65536, data.length - i));
                    out.flush();
                    if (chunkDelayMillis > 0)
                        Thread.sleep(chunkDelayMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        LocalAudioHost host = new LocalAudioHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0, 0);
        System.out.println(host.url());
    }
}
