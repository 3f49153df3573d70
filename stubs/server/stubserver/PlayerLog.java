/*
 * Part of the local stand-in server (see StubServer): the player's log host. Content beacons
 * (/beacon, GET with the event in the query), analytics hits (/collect, a posted form in the
 * Measurement Protocol's shape) and subtitle files (/subtitles/*). Data: stubs/server/data/player
 * (subtitles/).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each beacon and analytics hit is kept, with its parameters, for whoever reads {@link #hits}.
 * A beacon that names a session (PHPSESSID or sid) that the player portal doesn't know (its
 * environment API answers 401 for it) answers 401; an analytics hit
 * without its version, tracking id, client id or type answers 400.
 */
public final class PlayerLog implements StubServer.Area {

    private static final Map<String, List<Map<String, String>>> HITS = new LinkedHashMap<>();

    @Override
    public void register(StubServer server) throws IOException {
        File dir = server.data("player");
        synchronized (HITS) {
            HITS.clear();
        }
        server.handle("/beacon", http -> {
            Map<String, String> hit = record(http, Collections.<String, String>emptyMap());
            String sid = hit.containsKey("PHPSESSID") ? hit.get("PHPSESSID") : hit.get("sid");
            http.status(sid == null || known(http, sid) ? 200 : 401);
        });
        server.handle("/collect", http -> {
            Map<String, String> hit = record(http, http.form());
            boolean valid = "1".equals(hit.get("v")) && hit.containsKey("tid") && hit.containsKey("cid") && hit.containsKey("t");
            http.status(valid ? 200 : 400);
        });
        server.handle("/subtitles/", http -> {
            File file = new File(dir, http.path().substring(1));
            if (!file.isFile() || http.path().contains("..")) {
                http.status(404);
            } else {
                http.send(200, "text/vtt; charset=UTF-8", Files.readAllBytes(file.toPath()));
            }
        });
    }

    /** The hits that reached a path so far ("/beacon" or "/collect"), oldest first. */
    public static List<Map<String, String>> hits(String path) {
        synchronized (HITS) {
            List<Map<String, String>> hits = HITS.get(path);
            return hits == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(hits);
        }
    }

    private static boolean known(Http http, String sid) throws IOException {
        URL url = new URL(http.baseUrl() + "/player/environment?sid=" + URLEncoder.encode(sid, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return connection.getResponseCode() != 401;
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> record(Http http, Map<String, String> form) {
        Map<String, String> hit = new LinkedHashMap<>(http.params());
        hit.putAll(form);
        synchronized (HITS) {
            HITS.computeIfAbsent(http.path(), k -> new ArrayList<>()).add(hit);
        }
        return hit;
    }
}
