/*
 * Stand-in for the app's backend (https://dalbedor.center/api/), which no machine here can reach: a
 * small HTTP server on this machine with the endpoints the app calls, keeping real state in memory
 * (users, tokens, events, places, contacts …). App settings come from app_settings.json beside this
 * file. Each group of endpoints is a class with a register(StubServer) method, listed in APIS.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** The endpoint groups; each adds its routes. */
    private static final List<Consumer<StubServer>> APIS = List.of(CoreApi::register, WeatherApi::register, JourneyApi::register, AlertApi::register, ContactsApi::register, TrackerApi::register, MeetingApi::register, ProfileApi::register, ReportsApi::register, ChatApi::register, RegistrationApi::register, TrackingApi::register);

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** One call: method, path parameters, query and form fields, the caller's user (null when unauthorized). */
    public static class Request {
        public final String method;
        public final String path;
        public final List<String> pathParams = new ArrayList<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public String body = "";
        public State.User user;
        public String token;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }
    }

    /** An HTTP status other than 200, with a JSON body. */
    public static class Status extends Exception {
        final int code;
        final Object body;

        public Status(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean authorized;
        final Handler handler;

        Route(String method, Pattern path, boolean authorized, Handler handler) {
            this.method = method;
            this.path = path;
            this.authorized = authorized;
            this.handler = handler;
        }
    }

    public State state = new State();
    private JsonObject settings;
    public final Gson gson = new Gson();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public StubServer() {
        reset();
    }

    /** Forgets everything: a fresh state and fresh endpoint groups (each keeps its own data). */
    public synchronized void reset() {
        state = new State();
        settings = null;
        routes.clear();
        for (Consumer<StubServer> api : APIS) {
            api.accept(this);
        }
    }

    /** A route for anyone (unauthorized/…, app settings). Path segments in braces match one segment. */
    public void open(String method, String path, Handler handler) {
        routes.add(new Route(method, compile(path), false, handler));
    }

    /** A route for a logged-in user: the Auth-Token header must name a live token, else 401. */
    public void user(String method, String path, Handler handler) {
        routes.add(new Route(method, compile(path), true, handler));
    }

    private static Pattern compile(String path) {
        return Pattern.compile(path.replaceAll("\\{[^/]+}", "([^/]+)"));
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The root the app is pointed at, ending in "/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Request request = new Request(exchange.getRequestMethod(), path);
        int code = 200;
        Object result;
        try {
            readParams(exchange, request);
            result = dispatch(exchange, request);
        } catch (Status status) {
            code = status.code;
            result = status.body;
        } catch (Exception e) {
            code = 500;
            result = CoreApi.failure(String.valueOf(e));
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (result instanceof byte[]) {
            bytes = (byte[]) result;
            type = "image/png";
        } else {
            bytes = (result instanceof JsonElement ? result.toString() : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
        }
        state.log(request.method + " " + path + " " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange, Request request) throws Exception {
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(request.path);
            if (!route.method.equals(request.method) || !matcher.matches()) {
                continue;
            }
            for (int i = 1; i <= matcher.groupCount(); i++) {
                request.pathParams.add(URLDecoder.decode(matcher.group(i), StandardCharsets.UTF_8));
            }
            request.token = exchange.getRequestHeaders().getFirst("Auth-Token");
            request.user = state.userForToken(request.token);
            if (route.authorized && request.user == null) {
                throw new Status(401, CoreApi.failure("Not authorized"));
            }
            return route.handler.handle(request);
        }
        throw new Status(404, CoreApi.failure("No such endpoint: " + request.method + " " + request.path));
    }

    private static void readParams(HttpExchange exchange, Request request) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            Multipart.parse(body, contentType, request);
        } else {
            request.body = new String(body, StandardCharsets.UTF_8);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(request.body, request.params);
            }
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The server's JSON data files (app_settings.json …), beside this class. */
    public JsonObject data(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return gson.fromJson(new String(readAll(in), StandardCharsets.UTF_8).replace("{{root}}", server == null ? "" : rootUrl()), JsonObject.class);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stub data " + name + " is missing", e);
        }
    }

    /** The app settings served to the app (app_settings.json); a run may change them. */
    public synchronized JsonObject settings() {
        if (settings == null) {
            settings = data("app_settings.json");
        }
        return settings;
    }

    /** Runs the server alone: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("stub server at " + server.rootUrl());
    }
}
