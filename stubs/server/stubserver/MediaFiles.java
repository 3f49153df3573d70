/*
 * Part of the local stand-in server (see StubServer): the player's media host (/media/*): movie
 * files, HLS playlists and segments, DASH manifests (with byte ranges), and the speed-variant
 * playlists (.json), whose relative "url" values are answered resolved against the request's own
 * URL. Data: stubs/server/data/media.
 */
package stubserver;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media files by path under data/media; a missing file answers 404.
 */
final class MediaFiles implements StubServer.Area {

    private static final Pattern URL_VALUE = Pattern.compile("(\"url\"\\s*:\\s*\")([^\"]*)(\")");

    @Override
    public void register(StubServer server) {
        server.handle("/media/", http -> {
            File file = server.data(http.path().substring(1));
            if (!file.isFile() || http.path().contains("..")) {
                http.status(404);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String name = file.getName();
            if (name.endsWith(".json")) {
                URI self = URI.create(http.baseUrl() + http.path());
                Matcher matcher = URL_VALUE.matcher(new String(data, StandardCharsets.UTF_8));
                StringBuffer json = new StringBuffer();
                while (matcher.find()) {
                    matcher.appendReplacement(json, Matcher.quoteReplacement(
                            matcher.group(1) + self.resolve(matcher.group(2)) + matcher.group(3)));
                }
                matcher.appendTail(json);
                http.send(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                http.file(data, contentType(name));
            }
        });
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".mpd")) {
            return "application/dash+xml";
        }
        return "application/octet-stream";
    }
}
