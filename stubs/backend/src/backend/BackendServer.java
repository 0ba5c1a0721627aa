package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    /** One answer: the status (the reason phrase is HTTP/1.1's own) and the body. */
    public static class Reply {
        public final int status;
        public final String body;
        /** Set for an answer that is not JSON text (e.g. an image), with its content type. */
        public byte[] bytes;
        public String type = "application/json; charset=utf-8";

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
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

    static void handle(HttpExchange exchange) throws IOException {
        Reply reply = new Reply(404, "{\"error\":\"not found\"}");
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null)
                request.method = override;
            request.path = exchange.getRequestURI().getRawPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request.account = account(exchange.getRequestHeaders().getFirst("Authorization"));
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
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", BackendServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("backend stand-in listening on " + args[2] + ":443 and :80");
    }
}
