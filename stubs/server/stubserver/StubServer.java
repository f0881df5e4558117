// Stands in for the monitoring centre's server: a small working replacement the app talks to in tests and manual runs.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Serves the app's endpoints on 127.0.0.1. The JDK HttpServer rejects request lines with raw
 * braces (which the app sends), so a small relay on the public port escapes the request target,
 * asks for one request per connection, and passes the bytes to the HttpServer on a private port.
 *
 * Command line: java stubserver.StubServer PORT [DATA_FILE]   (data file default: stubs/server/data.json)
 */
public final class StubServer {

    private static final Path DEFAULT_DATA = Paths.get("stubs", "server", "data.json");
    private static final String URI_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~!*'();:@&=+$,/?[]";

    private final Backend backend;
    private final HttpServer http;
    private final ServerSocket front;

    private StubServer(Backend backend, int port) throws IOException {
        this.backend = backend;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        front = new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(this::accept, "stubserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** port 0 picks a free port; see {@link #port()}. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(new Backend(dataFile), port);
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    /** Events as posted (parsed from the JS-object body), each with "receivedAt". */
    public List<JsonObject> events() {
        return backend.copy(backend.events);
    }

    public List<JsonObject> positions() {
        return backend.copy(backend.positions);
    }

    /** One per saved file: name, field, contentType, size, path (query), file (absolute path). */
    public List<JsonObject> uploads() {
        return backend.copy(backend.uploads);
    }

    /** Assignments as stored now (amv_estado follows the app's PUTs). */
    public List<JsonObject> assigns() {
        return backend.copy(backend.assigns);
    }

    /** Inbox messages as stored now (Status follows the app's PUTs). */
    public List<JsonObject> messages() {
        return backend.copy(backend.messages);
    }

    public List<JsonObject> checkpoints() {
        return backend.copy(backend.checkpoints);
    }

    /** Rounds, each with its "checkpoints" entries and optional "program". */
    public List<JsonObject> routes() {
        return backend.copy(backend.routes);
    }

    /** Devices with their account binding, SmartTrack config and last login JSON. */
    public List<JsonObject> devices() {
        return backend.copy(backend.devices);
    }

    public Path uploadDir() {
        return backend.uploadDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubserver.StubServer PORT [DATA_FILE]");
            System.exit(2);
        }
        StubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA);
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/ uploads in " + server.uploadDir());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestHeaders().getFirst("Host"));
        Backend.Reply reply;
        try {
            reply = backend.serve(request);
        } catch (RuntimeException | IOException e) {
            reply = Backend.Reply.error(400, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
        System.out.println(request.method + " " + exchange.getRequestURI() + " -> " + reply.status());
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread relay = new Thread(() -> relay(client), "stubserver-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            StringBuilder head = new StringBuilder();
            int b;
            int last = 0;
            while (last != 0x0D0A0D0A && (b = in.read()) != -1) {
                head.append((char) b);
                last = (last << 8) | b;
            }
            String[] lines = head.toString().split("\r\n");
            StringBuilder out = new StringBuilder(escapeTarget(lines[0])).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].regionMatches(true, 0, "Connection:", 0, 11)) {
                    out.append(lines[i]).append("\r\n");
                }
            }
            OutputStream toBack = back.getOutputStream();
            toBack.write(out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            Thread upload = new Thread(() -> {
                try {
                    in.transferTo(toBack);
                } catch (IOException ignored) {
                }
            }, "stubserver-relay-body");
            upload.setDaemon(true);
            upload.start();
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** Percent-escapes what java.net.URI refuses in "METHOD target VERSION" (braces, quotes, bad '%'). */
    private static String escapeTarget(String line) {
        int a = line.indexOf(' ');
        int z = line.lastIndexOf(' ');
        if (a < 0 || z <= a) {
            return line;
        }
        String target = line.substring(a + 1, z);
        StringBuilder sb = new StringBuilder(line.substring(0, a + 1));
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            boolean escape = c == '%' && !(i + 2 < target.length()
                    && Character.digit(target.charAt(i + 1), 16) >= 0 && Character.digit(target.charAt(i + 2), 16) >= 0);
            sb.append(c != '%' && URI_SAFE.indexOf(c) < 0 || escape ? String.format("%%%02X", c & 0xFF) : String.valueOf(c));
        }
        return sb.append(line.substring(z)).toString();
    }
}
