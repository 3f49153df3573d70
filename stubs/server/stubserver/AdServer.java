/*
 * Part of the local stand-in server (see StubServer): the ad server. It serves the VMAP and VAST
 * documents, the ad videos and the companion images under data/ads, with "{base}" in a document
 * replaced by the URL the client used to reach this server, and records each tracking hit. A live
 * stream's segment NAME.ts carries the ad break of NAME.json as its timed metadata ("suvt").
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
            if (name.endsWith(".ts") && server.data("ads/" + name.replace(".ts", ".json")).isFile()) {
                ByteArrayOutputStream segment = new ByteArrayOutputStream();
                segment.write(id3("suvt", document(server.data("ads/" + name.replace(".ts", ".json")), http)));
                segment.write(Files.readAllBytes(server.data("media/hls/seg1.ts").toPath()));
                http.send(200, "video/mp2t", segment.toByteArray());
                return;
            }
            File file = server.data("ads/" + name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                http.status(404);
            } else if (name.endsWith(".xml")) {
                http.send(200, "application/xml; charset=UTF-8", document(file, http));
            } else if (name.endsWith(".m3u8")) {
                http.send(200, "application/vnd.apple.mpegurl", Files.readAllBytes(file.toPath()));
            } else {
                http.file(Files.readAllBytes(file.toPath()), name.endsWith(".png") ? "image/png" : "video/mp4");
            }
        });
    }

    private static byte[] document(File file, Http http) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{base}", http.baseUrl() + "/ads").getBytes(StandardCharsets.UTF_8);
    }

    /** An ID3v2.4 tag with one user text frame (TXXX, UTF-8). */
    private static byte[] id3(String description, byte[] value) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(3);
        frame.write(description.getBytes(StandardCharsets.UTF_8));
        frame.write(0);
        frame.write(value);
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 4, 0, 0});
        tag.write(syncsafe(10 + frame.size()));
        tag.write(new byte[] {'T', 'X', 'X', 'X'});
        tag.write(syncsafe(frame.size()));
        tag.write(new byte[] {0, 0});
        frame.writeTo(tag);
        return tag.toByteArray();
    }

    private static byte[] syncsafe(int size) {
        return new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
    }
}
