/*
 * Part of the local stand-in server (see StubServer): what the player's offline downloads fetch
 * beside the media files (/media/*) and the meta API (/player/meta): the HLS key server
 * (/player/key/<name>) and the delete notify (/player/delete?videoid=...&PHPSESSID=...).
 * Data: stubs/server/data/offline/keys (one AES-128 key file each).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A key is given only to a session the portal knows (the PHPSESSID cookie, which the download
 * sends), checked as {@link DrmServer} checks it; a delete notify from an unknown session answers
 * 401. Each accepted delete notify is kept for whoever reads {@link #deleted}.
 */
public final class OfflineKeys implements StubServer.Area {

    private static final List<String> DELETED = new ArrayList<>();

    @Override
    public void register(StubServer server) throws IOException {
        File keys = server.data("offline/keys");
        synchronized (DELETED) {
            DELETED.clear();
        }
        server.handle("/player/key/", http -> {
            File key = new File(keys, http.path().substring("/player/key/".length()));
            if (!DrmServer.known(http.baseUrl(), http.cookie("PHPSESSID"))) {
                http.status(401);
            } else if (!key.isFile() || http.path().contains("..")) {
                http.status(404);
            } else {
                http.send(200, "application/octet-stream", Files.readAllBytes(key.toPath()));
            }
        });
        server.handle("/player/delete", http -> {
            if (!DrmServer.known(http.baseUrl(), http.param("PHPSESSID"))) {
                http.status(401);
            } else if (http.param("videoid") == null) {
                http.status(400);
            } else {
                synchronized (DELETED) {
                    DELETED.add(http.param("videoid"));
                }
                http.status(200);
            }
        });
    }

    /** The video ids whose delete was notified so far, oldest first. */
    public static List<String> deleted() {
        synchronized (DELETED) {
            return new ArrayList<>(DELETED);
        }
    }
}
