// Stand-in for the provisioning server, which cannot be had here: a small HTTP server on
// 127.0.0.1 that serves the provisioning XML (or other text, such as a balance page) stored for
// each id at <base URL><id>, and 404 for an unknown id. Started by a test; config 2502 holds the base URL the app uses.
package valnorel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProvisioningServer
{
    private static final String PATH = "/provisioning/";

    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Listens on the given port of the loopback address; 0 picks a free one.
     */
    public ProvisioningServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String id = exchange.getRequestURI().getPath().substring(PATH.length());
            String xml = documents.get(id);
            byte[] body = (xml != null ? xml : "Unknown id " + id).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", xml != null ? "application/xml" : "text/plain");
            exchange.sendResponseHeaders(xml != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    public void put(String id, String xml)
    {
        documents.put(id, xml);
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop()
    {
        server.stop(0);
    }
}
