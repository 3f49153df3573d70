/*
 * Part of the local stand-in server (see StubServer): the player's portal (/player/*): the
 * environment API, the login page, the meta API, the portal's web pages, and the Cast media-info
 * and receiver-config APIs. Data: stubs/server/data/player (environment.json, meta.json,
 * cast.json, cast_receiver_config.json, sessions.json, pages/) and the users of
 * data/api/users.json.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request names its session by the query parameter "PHPSESSID" or "sid", or by the PHPSESSID
 * cookie. A session is known when data/player/sessions.json lists it, the portal's login page
 * issued it, or the app's API (/api/*) accepts it; the environment, meta and Cast media-info APIs
 * answer 401 for any other. The media info of an unknown castvideoid is 204 (no media). URLs in the data that start with "/" are answered on this server's own address, and
 * "{base}" / "{host}" in the pages stand for that address.
 */
final class PlayerPortal implements StubServer.Area {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private Map<?, ?> environment;
    private Map<?, ?> meta;
    private Map<?, ?> cast;
    private Object castReceiverConfig;
    private List<?> users;
    private File pages;

    @Override
    public void register(StubServer server) throws IOException {
        File dir = server.data("player");
        environment = (Map<?, ?>) Json.read(new File(dir, "environment.json"));
        meta = (Map<?, ?>) Json.read(new File(dir, "meta.json"));
        cast = (Map<?, ?>) Json.read(new File(dir, "cast.json"));
        castReceiverConfig = Json.read(new File(dir, "cast_receiver_config.json"));
        for (Object sid : (List<?>) Json.read(new File(dir, "sessions.json"))) {
            sessions.add((String) sid);
        }
        users = (List<?>) Json.read(server.data("api/users.json"));
        pages = new File(dir, "pages");

        server.handle("/player/environment", http -> {
            if (known(http)) {
                http.json(resolved(environment, http.baseUrl()));
            } else {
                http.status(401);
            }
        });
        server.handle("/player/meta", http -> {
            Object video = meta.get(http.param("videoid"));
            if (!known(http)) {
                http.status(401);
            } else if (video == null) {
                http.status(404);
            } else {
                http.json(resolved(video, http.baseUrl()));
            }
        });
        server.handle("/player/cast/mediainfo", http -> {
            Object media = cast.get(http.param("castvideoid"));
            if (!known(http)) {
                http.status(401);
            } else if (media == null) {
                http.send(204, "application/json; charset=UTF-8", new byte[0]);
            } else {
                http.json(resolved(media, http.baseUrl()));
            }
        });
        server.handle("/player/cast/receiverconfig", http -> http.json(resolved(castReceiverConfig, http.baseUrl())));
        server.handle("/player/login", this::login);
        server.handle("/player/", http -> page(http, http.path().substring("/player/".length()), 200));
    }

    /** GET shows the form; POST (Mail, Password) logs in and goes to the home page. */
    private void login(Http http) throws IOException {
        if (!"POST".equals(http.method())) {
            page(http, "login.html", 200);
            return;
        }
        Map<String, String> form = http.form();
        for (Object user : users) {
            Map<?, ?> u = (Map<?, ?>) user;
            if (u.get("Mail").equals(form.get("Mail")) && u.get("Password").equals(form.get("Password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                http.addHeader("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                http.redirect(http.baseUrl() + "/player/home.html");
                return;
            }
        }
        page(http, "login.html", 401);
    }

    private void page(Http http, String name, int status) throws IOException {
        File file = new File(pages, name);
        if (!file.isFile() || name.contains("..")) {
            http.status(404);
            return;
        }
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{base}", http.baseUrl()).replace("{host}", http.header("Host"));
        http.send(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private boolean known(Http http) throws IOException {
        String sid = http.param("PHPSESSID") != null ? http.param("PHPSESSID")
                : http.param("sid") != null ? http.param("sid") : http.cookie("PHPSESSID");
        if (sid == null || sid.isEmpty()) {
            return false;
        }
        if (sessions.contains(sid)) {
            return true;
        }
        // A session of the app's API on this same server.
        HttpURLConnection connection = (HttpURLConnection) new URL(http.baseUrl() + "/api/userpackagelist").openConnection();
        connection.setRequestProperty("Cookie", "PHPSESSID=" + sid);
        try {
            return connection.getResponseCode() != 401;
        } finally {
            connection.disconnect();
        }
    }

    /** The value with each string that starts with "/" made a URL of this server, at any depth. */
    private static Object resolved(Object value, String baseUrl) {
        if (value instanceof String && ((String) value).startsWith("/")) {
            return baseUrl + value;
        } else if (value instanceof Map) {
            Map<String, Object> answer = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                answer.put((String) e.getKey(), resolved(e.getValue(), baseUrl));
            }
            return answer;
        } else if (value instanceof List) {
            List<Object> answer = new ArrayList<>();
            for (Object item : (List<?>) value) {
                answer.add(resolved(item, baseUrl));
            }
            return answer;
        }
        return value;
    }
}
