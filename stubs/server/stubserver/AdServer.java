/*
 * Part of the local stand-in server (see StubServer): the ad server. It serves the VMAP and VAST
 * documents, the ad videos and the companion images under data/ads, with "{base}" in a document
 * replaced by the URL the client used to reach this server, and records each tracking hit.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * /ads/track?e=EVENT&amp;... records a tracking hit; /ads/NAME serves data/ads/NAME.
 */
public final class AdServer implements StubServer.Area {

    /** The query parameters a tracking URL of the ad documents may carry, in the order recorded. */
    private static final String[] TRACKING_PARAMS = {"e", "a", "b", "id", "cb", "pos", "asset", "code"};

    /** The tracking hits received, in order, each as "e=start&amp;a=pre&amp;..." (decoded). */
    public static final List<String> HITS = new CopyOnWriteArrayList<>();

    @Override
    public void register(StubServer server) {
        server.handle("/ads/track", http -> {
            StringBuilder hit = new StringBuilder();
            for (String name : TRACKING_PARAMS) {
                if (http.param(name) != null) {
                    hit.append(hit.length() == 0 ? "" : "&").append(name).append('=').append(http.param(name));
                }
            }
            HITS.add(hit.toString());
            http.status(200);
        });
        server.handle("/ads/", http -> {
            String name = http.path().substring("/ads/".length());
            File file = server.data("ads/" + name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                http.status(404);
            } else if (name.endsWith(".xml")) {
                String document = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("{base}", http.baseUrl() + "/ads");
                http.send(200, "application/xml; charset=UTF-8", document.getBytes(StandardCharsets.UTF_8));
            } else {
                http.file(Files.readAllBytes(file.toPath()), name.endsWith(".png") ? "image/png" : "video/mp4");
            }
        });
    }
}
