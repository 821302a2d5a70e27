/*
 * Stand-in for the app's server, which cannot be had here: an HTTP server on this machine that
 * takes POST /api/call/decline and records each decline it is sent (token, tag, caller).
 * Start it at the port of capacitor.config.json's server.url: java stubs/pro/viki/stubs/AppServer.java 8765
 */
package pro.viki.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    /** Each decline as {token, tag, caller}. */
    public final List<String[]> declines = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/call/decline", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] decline = { auth == null ? null : auth.replaceFirst("^Bearer ", ""), field(body, "tag"), field(body, "from") };
            declines.add(decline);
            System.out.println("declined: " + String.join(" ", decline));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new AppServer(Integer.parseInt(args[0]));
    }
}
