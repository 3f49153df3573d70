/*
 * Part of the local stand-in server (see StubServer): the player's DRM ticket API and the DASH
 * Widevine licence server, which can't be had here. /player/ticket and /player/ticket2 (sid,
 * videoid) issue a ticket for one video to a session the portal knows, and 401 for any other.
 * /player/license takes a POST of the device's key request with optdata (the ticket), streamid
 * and pssh (a Base64 Widevine PSSH box) and answers with a 4-byte big-endian status then the
 * licence: status 1 and a licence for that request when the ticket was issued for that stream,
 * status 2 and no licence otherwise. A request without a PSSH box or a key request is 400.
 */
package stubserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A licence repeats the key request's lines (type, pssh) and adds its duration in seconds: a
 * month for an offline licence, a day for a streaming one.
 */
final class DrmServer implements StubServer.Area {

    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final int STATUS_GRANTED = 1;
    private static final int STATUS_REFUSED = 2;

    /** The video of each ticket issued. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) {
        server.handle("/player/ticket", this::ticket);
        server.handle("/player/ticket2", this::ticket);
        server.handle("/player/license", this::licence);
    }

    private void ticket(Http http) throws IOException {
        String sid = http.param("sid");
        String videoId = http.param("videoid");
        if (!known(http.baseUrl(), sid)) {
            http.status(401);
        } else if (videoId == null || videoId.isEmpty()) {
            http.status(400);
        } else {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            tickets.put(ticket, videoId);
            http.send(200, "text/plain; charset=UTF-8", ticket.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void licence(Http http) throws IOException {
        byte[] pssh = http.param("pssh") == null ? null : Base64.getDecoder().decode(http.param("pssh"));
        String request = new String(http.body(), StandardCharsets.UTF_8);
        if (!"POST".equals(http.method()) || !widevinePssh(pssh) || !request.contains("type=")) {
            http.status(400);
            return;
        }
        String ticket = http.param("optdata");
        String video = ticket == null ? null : tickets.get(ticket);
        if (video == null || !video.equals(http.param("streamid"))) {
            http.send(200, "application/octet-stream", ByteBuffer.allocate(4).putInt(STATUS_REFUSED).array());
            return;
        }
        String duration = request.contains("type=offline\n") ? "2592000" : "86400";
        byte[] licence = (request + "duration=" + duration + "\n").getBytes(StandardCharsets.UTF_8);
        http.send(200, "application/octet-stream",
                ByteBuffer.allocate(4 + licence.length).putInt(STATUS_GRANTED).put(licence).array());
    }

    /** Whether the data is a PSSH box (ISO/IEC 23001-7) of the Widevine system. */
    private static boolean widevinePssh(byte[] box) {
        if (box == null || box.length < 32) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(box);
        return buffer.getInt(0) == box.length && buffer.getInt(4) == 0x70737368
                && buffer.getLong(12) == WIDEVINE.getMostSignificantBits()
                && buffer.getLong(20) == WIDEVINE.getLeastSignificantBits();
    }

    /**
     * Whether the portal on this server knows the session (its environment API answers): listed in
     * data/player/sessions.json, issued by the portal's login, or one of the app's API.
     */
    static boolean known(String baseUrl, String sid) throws IOException {
        if (sid == null || sid.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                baseUrl + "/player/environment?sid=" + URLEncoder.encode(sid, "UTF-8")).openConnection();
        try {
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
