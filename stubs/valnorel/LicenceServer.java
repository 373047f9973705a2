package valnorel;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server (purchase and subscription verification, order lock,
 * developer payload, v2 purchases), which cannot be had here. It serves HTTP on 127.0.0.1 at the
 * address of config 2410 and refuses every request: one that carries a nonce gets
 * {"nonce": that nonce, "code": "not_valid"}, any other 403 Forbidden. The start command and the
 * tests start it; the app never does.
 */
public final class LicenceServer {

    private static HttpServer server;

    private LicenceServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = Uri.parse(ConfigFactory.getInstance().getString(2410)).getPort();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            // Already serving on this port, started from another class loader of the same run.
            return;
        }
        server.createContext("/", exchange -> {
            String nonce = null;
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                if (pair.startsWith("nonce=")) {
                    nonce = URLDecoder.decode(pair.substring("nonce=".length()), "UTF-8");
                }
            }
            byte[] reply;
            if (nonce != null) {
                reply = ("{\"nonce\":" + JSONObject.quote(nonce) + ",\"code\":\"not_valid\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
            } else {
                reply = "Forbidden".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, reply.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }
}
