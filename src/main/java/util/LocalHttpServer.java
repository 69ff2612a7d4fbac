/*
 * Serves files from the APK's assets through NanoHTTPD. start creates the one process-wide server
 * on a host and port, serve maps each request path straight to an asset and streams it back, and
 * getPort reports where the server listens. findFreePort gives a port that can be passed to start.
 * The static server field is the only shared state, and only start is synchronized.
 */
package util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the app's assets over HTTP on this device: the request path is the asset path.
 * One server runs per process.
 */
public class LocalHttpServer extends NanoHTTPD {
    private static LocalHttpServer server;
    private final AssetManager assets;

    /**
     * Takes the application context's AssetManager, so the server keeps no reference to the
     * activity that started it.
     */
    private LocalHttpServer(Context context, String host, int port) {
        super(host, port);
        assets = context.getApplicationContext().getAssets();
    }

    /** A port that is free now, or 0 (any port) when none could be found. */
    public static int findFreePort(Context context) {
        // Binding port 0 lets the system pick a free port. The socket closes again on return, so
        // the port is only free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            Logger.error("findFreePort: " + e);
            return 0;
        }
    }

    /** Starts the server in the background; a server that is already running is kept. */
    public static synchronized void start(Context context, String host, int port) {
        // A second call while a server runs does nothing, even with a different host or port; a
        // server that exists but is no longer alive is replaced.
        if (server != null && server.isAlive()) {
            return;
        }
        server = new LocalHttpServer(context, host, port);
        try {
            // Daemon threads let the process exit without stopping the server, and
            // SOCKET_READ_TIMEOUT bounds how long a connection may sit idle on a read.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            Logger.info("LocalHttpServer started on " + host + ":" + server.getListeningPort());
        } catch (IOException e) {
            Logger.error("LocalHttpServer start failed: " + e);
        }
    }

    /** The port the server listens on, or -1 when it isn't running. */
    public static int getPort() {
        return server == null ? -1 : server.getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // AssetManager paths are relative, so leading slashes are stripped: /game/index.html opens
        // game/index.html.
        String path = session.getUri().replaceFirst("^/+", "");
        try {
            InputStream in = assets.open(path);
            // The MIME type comes from the file extension (index.html gives text/html), and the
            // asset stream is sent in chunks because its length is not known here.
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), in);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
        }
    }
}
