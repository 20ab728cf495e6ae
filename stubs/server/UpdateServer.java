// Stand-in for the update, download and statistics server: serves a folder over HTTP (Range
// requests answered with 206, a query string ignored) and prints the decoded data of each
// POST /sdkstatistics.php. Run: java stubs/server/UpdateServer.java <port> <folder>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;

public class UpdateServer {
    private final HttpServer server;
    private final File root;
    private final PrintStream out;

    public UpdateServer(int port, File root, PrintStream out) throws IOException {
        this.root = root;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/sdkstatistics.php")) {
            String action = null;
            String data = null;
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("action")) {
                    action = value;
                } else if (kv[0].equals("data")) {
                    data = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
                }
            }
            out.println("statistics action=" + action + " data=" + data);
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), 0, 2);
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, new byte[0], 0, 0);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            if (start >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, new byte[0], 0, 0);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(exchange, 206, body, start, end + 1 - start);
            return;
        }
        send(exchange, 200, body, 0, body.length);
    }

    private void send(HttpExchange exchange, int code, byte[] body, int offset, int length) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body, offset, length);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
        System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.getPort());
    }
}
