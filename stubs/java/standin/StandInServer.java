/*
 * Stand-in for the app's two servers, the conference API (getVersion, all, allMultiConference and the images its
 * data names) and Twitter's REST API v1.1 (statuses/user_timeline.json): used only because neither server can be
 * reached from a build or test run. It serves the sample files under stubs/data on http://127.0.0.1/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A request path is answered with the file at the same path under the data folder, or that path plus ".json"
 * (/api/all is api/all.json). /api/allMultiConference serves the same file as /api/all. The user timeline file is a
 * JSON array of tweets, newest first, sliced by the page, count and screen_name parameters.
 * <p/>
 * System properties: standin.host (default 127.0.0.1), standin.port (default 80, the port ReachabilityChecker
 * always connects to) and standin.data
 * (default stubs/data, relative to the working directory).
 */
public final class StandInServer {

    private static final String TIMELINE_PATH = "/twitter/1.1/statuses/user_timeline.json";

    private static HttpServer server;
    private static Path dataDir;
    /**
     * Bodies set by tests, by request path. They win over the files and are forgotten on stop().
     */
    private static final Map<String, String> overrides = new HashMap<String, String>();

    private StandInServer() {
    }

    /**
     * Starts the server once; later calls return the same base URL.
     *
     * @return base URL, e.g. "http://127.0.0.1:80/"
     */
    public static synchronized String start() throws IOException {
        int port = Integer.parseInt(System.getProperty("standin.port", "80"));
        if (server == null) {
            dataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));
            server = HttpServer.create(new InetSocketAddress(System.getProperty("standin.host", "127.0.0.1"), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    respond(exchange);
                }
            });
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        overrides.clear();
    }

    /**
     * Serves body for path (e.g. "/api/getVersion") instead of its file; null goes back to the file.
     */
    public static synchronized void setBody(String path, String body) {
        if (body == null) {
            overrides.remove(path);
        } else {
            overrides.put(path, body);
        }
    }

    private static synchronized byte[] read(String path) throws IOException {
        if (overrides.containsKey(path)) {
            return overrides.get(path).getBytes(StandardCharsets.UTF_8);
        }
        Path file = dataDir.resolve(path.substring(1));
        if (!Files.isRegularFile(file)) {
            file = dataDir.resolve(path.substring(1) + ".json");
        }
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(path.equals("/api/allMultiConference") ? "/api/all" : path);
        if (body != null && path.equals(TIMELINE_PATH)) {
            body = timelinePage(new String(body, StandardCharsets.UTF_8), query(exchange.getRequestURI().getRawQuery()));
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "{\"errors\":[{\"message\":\"Not found\",\"code\":34}]}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * Twitter's paging: page is 1-based, count defaults to 20. Only tweets whose JSON names screen_name (without a
     * leading "@") are counted, when the parameter is given.
     */
    private static byte[] timelinePage(String json, Map<String, String> params) {
        String page = params.get("page");
        String count = params.get("count");
        String screenName = params.get("screen_name");
        int size = count != null ? Integer.parseInt(count) : 20;
        int from = (page != null ? Integer.parseInt(page) - 1 : 0) * size;
        Pattern user = null;
        if (screenName != null) {
            user = Pattern.compile("\"screen_name\"\\s*:\\s*\"" + Pattern.quote(screenName.replaceFirst("^@", "")) + "\"",
                    Pattern.CASE_INSENSITIVE);
        }
        List<String> tweets = new ArrayList<String>();
        for (String tweet : splitArray(json)) {
            if (user == null || user.matcher(tweet).find()) {
                tweets.add(tweet);
            }
        }
        List<String> slice = tweets.subList(Math.min(from, tweets.size()), Math.min(from + size, tweets.size()));
        return ("[" + String.join(",", slice) + "]").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The top-level elements of a JSON array of objects, as text.
     */
    private static List<String> splitArray(String json) {
        List<String> elements = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) {
                    start = i;
                }
            } else if (c == '}' && --depth == 0) {
                elements.add(json.substring(start, i + 1));
            }
        }
        return elements;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving " + System.getProperty("standin.data", "stubs/data") + " on " + start());
    }
}
