// Stand-in for the game's content CDN, which can't be had here: a static file server on
// 127.0.0.1 (JDK HttpServer) that serves a folder as the bootstrapper requests it, answers HTTP
// Range requests with 206, and keeps a log of the requests it got.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdnServer {
    /** The sample content folder that ships with the stand-in. */
    public static final File SAMPLE_CONTENT = new File("stubs/cdn");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** One line a request: method, path (without the query) and the Range header, if any. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File root;

    private CdnServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves root on a free port of 127.0.0.1. */
    public static CdnServer start(File root) throws IOException {
        return new CdnServer(root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The CDN base url to give BootstrapConfig.CDN_BASE_URLS (plain HTTP on localhost). */
    public String baseUrl() {
        return "localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " " + range : ""));
        try {
            File file = new File(root, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            int code = 200;
            Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
                if (from >= length || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = to - from + 1;
            exchange.sendResponseHeaders(code, count > 0 ? count : -1);
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skip(from);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        } finally {
            exchange.close();
        }
    }
}
