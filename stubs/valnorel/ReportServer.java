// Stand-in for the report server (crash and log reports): HTTP on 127.0.0.1, each report it takes
// is stored as a file under its folder. It refuses (413) a report over CrashReport's size rule.
// Started by a test or the start command; config 1313 holds the base URL the app uses.
package valnorel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportServer {

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    private ReportServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/reports/java_crash", exchange -> takeText(exchange, "java_crash"));
        server.createContext("/reports/log", exchange -> takeText(exchange, "log"));
        server.createContext("/reports/native_crash", this::takeMultipart);
        server.start();
    }

    /**
     * Serves on the port of the app's report server setting, storing under folder.
     */
    public static ReportServer start(int port, File folder) throws IOException {
        return new ReportServer(port, folder);
    }

    public void stop() {
        server.stop(0);
    }

    public File getFolder() {
        return folder;
    }

    private void takeText(HttpExchange exchange, String kind) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
        } else if (new String(body, StandardCharsets.UTF_8).length() > CrashReport.MAX_CONTENTS_LENGTH) {
            answer(exchange, 413, "report too large");
        } else {
            write(kind + "_" + count.incrementAndGet() + ".json", body);
            answer(exchange, 200, "OK");
        }
    }

    /**
     * A multipart/form-data post: the dump_file part is stored as .dmp, the report part as .json.
     */
    private void takeMultipart(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            answer(exchange, 400, "multipart POST expected");
            return;
        }
        byte[] boundary = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] dump = null;
        byte[] report = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            if (headers.contains("name=\"dump_file\"")) {
                dump = content;
            } else if (headers.contains("name=\"report\"")) {
                report = content;
            }
            start = next;
        }
        if (dump == null || report == null) {
            answer(exchange, 400, "dump_file and report parts expected");
        } else if (new String(report, StandardCharsets.UTF_8).length() > CrashReport.MAX_CONTENTS_LENGTH) {
            answer(exchange, 413, "report too large");
        } else {
            int n = count.incrementAndGet();
            write("native_crash_" + n + ".dmp", dump);
            write("native_crash_" + n + ".json", report);
            answer(exchange, 200, "OK");
        }
    }

    private void write(String name, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
