// Stand-in for the forum server that the app's AccountStore talks to (HTTP + JSON), on the JDK alone.
// It reads its data file (stubs/server/forum.properties is one) on every request, so a changed file changes its answers.
// Start: java stubs/server/forum/ForumServer.java PORT DATAFILE
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class ForumServer {
    private static final String[] FLAGS = {"peopleVisibleToGuests", "signUpEnabled", "canSearch", "canMessage",
            "canConversation", "peopleDisabled"};

    private final HttpServer server;
    private final Path dataFile;
    /** Open sessions: session id to member id, "" for a guest. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public ForumServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ForumServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] answer = null;
        try {
            Properties data = new Properties();
            try (Reader reader = Files.newBufferedReader(dataFile)) {
                data.load(reader);
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String json = null;
            if (path.equals("/config")) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, "");
                json = "{\"session\":" + quote(session);
                for (String flag : FLAGS) {
                    json += "," + quote(flag) + ":" + quote(data.getProperty(flag, "0"));
                }
                json += "}";
            } else if (path.equals("/signin")) {
                String id = memberId(data, form.get("name"));
                if (id == null || !member(data, id)[1].equals(form.get("password"))) {
                    status = 401;
                    json = "{\"success\":false,\"message\":\"Wrong user name or password\"}";
                } else {
                    String session = form.getOrDefault("session", "");
                    if (!sessions.containsKey(session)) {
                        session = UUID.randomUUID().toString();
                    }
                    sessions.put(session, id);
                    json = "{\"success\":true,\"session\":" + quote(session) + ",\"user\":{\"userName\":"
                            + quote(member(data, id)[0]) + ",\"userId\":" + id + ",\"avatarUrl\":"
                            + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + id) + "}}";
                }
            } else if (path.equals("/signout")) {
                sessions.remove(form.getOrDefault("session", ""));
                json = "{\"success\":true}";
            } else if (path.equals("/statistics")) {
                json = statistics(data);
            } else if (path.startsWith("/avatar/") && data.containsKey("member." + path.substring(8))) {
                type = "image/png";
                answer = avatar(member(data, path.substring(8))[2]);
            } else {
                status = 404;
                json = "{\"success\":false,\"message\":\"Not found\"}";
            }
            if (json != null) {
                answer = json.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            status = 500;
            answer = ("{\"success\":false,\"message\":" + quote("Forum unavailable: " + ex) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Threads, posts, members, members with a post, open sessions, and open sessions without a member. */
    private String statistics(Properties data) {
        long threads = 0, posts = 0, members = 0;
        Set<String> authors = new HashSet<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("thread.")) {
                threads++;
                for (String author : data.getProperty(key).split(",")) {
                    posts++;
                    if (data.containsKey("member." + author.trim())) {
                        authors.add(author.trim());
                    }
                }
            } else if (key.startsWith("member.")) {
                members++;
            }
        }
        long guests = sessions.values().stream().filter(String::isEmpty).count();
        return "{\"success\":true,\"totalThreads\":" + threads + ",\"totalPosts\":" + posts + ",\"totalMembers\":" + members
                + ",\"activeMembers\":" + authors.size() + ",\"totalOnline\":" + sessions.size()
                + ",\"guestOnline\":" + guests + "}";
    }

    private static String memberId(Properties data, String name) {
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("member.") && member(data, key.substring(7))[0].equals(name)) {
                return key.substring(7);
            }
        }
        return null;
    }

    /** A member's name, password and avatar colour. */
    private static String[] member(Properties data, String id) {
        return data.getProperty("member." + id).split(",");
    }

    private static byte[] avatar(String colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(colour));
        graphics.fillOval(0, 0, 48, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
