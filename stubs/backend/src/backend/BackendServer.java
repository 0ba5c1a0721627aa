package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (every placeholder host the code names) and for ip-api.com: one
 * process serving HTTPS on :443 and HTTP on :80 of the given loopback address, routing on the
 * path whatever the host. Its rows start from the JSON files in stubs/backend/data and live in
 * memory, so a request that adds or changes something shows in a later read.
 *
 * Arguments: data folder, keystore (password "changeit"), address to listen on.
 */
public class BackendServer {

    /** One request, with the account its Basic auth names (null when none matches). */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public String body;
        public Matcher match;
        public JsonObject account;
    }

    /** One answer: the status, its reason phrase (HTTP/1.1's own unless set) and the body. */
    public static class Reply {
        public final int status;
        public final String body;
        public String reason;
        /** Set for an answer that is not JSON text (e.g. an image), with its content type. */
        public byte[] bytes;
        public String type = "application/json; charset=utf-8";

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /** An answer whose reason phrase the app reads, e.g. 403 "Expired". */
        public Reply(int status, String reason, String body) {
            this(status, body);
            this.reason = reason;
        }
    }

    private static final Map<Integer, String> REASONS = new HashMap<>();

    static {
        String[] phrases = {"200 OK", "201 Created", "204 No Content", "304 Not Modified", "400 Bad Request",
                "401 Unauthorized", "402 Payment Required", "403 Forbidden", "404 Not Found", "405 Method Not Allowed",
                "406 Not Acceptable", "409 Conflict", "410 Gone", "412 Precondition Failed",
                "413 Request Entity Too Large", "415 Unsupported Media Type", "416 Requested Range Not Satisfiable",
                "417 Expectation Failed", "499 Client Closed Request", "500 Internal Server Error"};
        for (String phrase : phrases)
            REASONS.put(Integer.valueOf(phrase.substring(0, 3)), phrase.substring(4));
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static final List<Object[]> routes = new ArrayList<>();
    private static final Map<String, JsonArray> tables = new HashMap<>();
    private static Path dataDir;
    static final Gson gson = new GsonBuilder().serializeNulls().create();

    /** Adds a route: the method and a pattern for the whole raw path. */
    public static void route(String method, String pathPattern, Route route) {
        routes.add(new Object[]{method, Pattern.compile(pathPattern), route});
    }

    /** The rows of one data file, loaded once and then kept (and changed) in memory. */
    public static synchronized JsonArray table(String name) throws IOException {
        JsonArray rows = tables.get(name);
        if (rows == null) {
            rows = JsonParser.parseString(Files.readString(dataDir.resolve(name + ".json"))).getAsJsonArray();
            tables.put(name, rows);
        }
        return rows;
    }

    public static Reply json(JsonElement element) {
        return new Reply(200, gson.toJson(element));
    }

    /** The OData answer shape {"value": [...]}. */
    public static Reply value(JsonArray rows) {
        JsonObject root = new JsonObject();
        root.add("value", rows);
        return json(root);
    }

    /** A query parameter of the raw query, decoded; null when absent. */
    public static String param(Request request, String name) {
        if (request.query == null)
            return null;
        for (String pair : request.query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static JsonObject account(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        for (JsonElement row : table("accounts")) {
            JsonObject account = row.getAsJsonObject();
            if (account.get("UserName").getAsString().equals(pair.substring(0, colon))
                    && account.get("Password").getAsString().equals(pair.substring(colon + 1)))
                return account;
        }
        return null;
    }

    /** Reads one line of the request head, without its CR LF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** One HTTP/1.1 exchange on a connection, which is then closed. */
    static void serve(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty())
                return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0)
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = in.readNBytes(length);

            Reply reply = new Reply(404, "{\"error\":\"not found\"}");
            try {
                Request request = new Request();
                request.method = headers.getOrDefault("x-http-method-override", parts[0]);
                int question = parts[1].indexOf('?');
                request.path = question < 0 ? parts[1] : parts[1].substring(0, question);
                request.query = question < 0 ? null : parts[1].substring(question + 1);
                request.body = new String(body, StandardCharsets.UTF_8);
                request.account = account(headers.get("authorization"));
                for (Object[] route : routes) {
                    Matcher matcher = ((Pattern) route[1]).matcher(request.path);
                    if (route[0].equals(request.method) && matcher.matches()) {
                        request.match = matcher;
                        synchronized (BackendServer.class) {
                            reply = ((Route) route[2]).handle(request);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(406, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
            System.out.println(requestLine + " -> " + reply.status);
            byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
            String reason = reply.reason != null ? reply.reason : REASONS.getOrDefault(reply.status, "Error");
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + reason + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }

    private static void listen(final ServerSocket server, final ExecutorService workers) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[0]);
        InetAddress address = InetAddress.getByName(args[2]);
        Reference.register();
        Bargain.register();
        Orders.register();
        Shell.register();
        Search.register();
        Truck.register();
        Profile.register();
        Clearance.register();
        Bonus.register();
        Quotes.register();
        Pickers.register();

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        ExecutorService workers = Executors.newFixedThreadPool(16);
        listen(ssl.getServerSocketFactory().createServerSocket(443, 50, address), workers);
        listen(new ServerSocket(80, 50, address), workers);
        System.out.println("backend stand-in listening on " + args[2] + ":443 and :80");
    }
}
