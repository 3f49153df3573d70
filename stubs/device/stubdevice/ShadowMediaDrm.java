/*
 * Stand-in for the device's Widevine DRM (a device: the content decryption module behind
 * android.media.MediaDrm, which has no shadow under Robolectric): a Robolectric shadow of
 * MediaDrm, registered in src/test/resources/robolectric.properties. The device is always
 * provisioned and decrypts nothing. It opens sessions, makes key requests, takes a licence that
 * answers its request, keeps offline licences under a key set id until they are removed, and
 * reports the time a licence has left.
 *
 * A key request is text, one "name=value" a line: type (streaming or offline) and pssh (the
 * Base64 init data). A licence is the same with duration (seconds) added; it is taken only for
 * the request that the session made.
 */
package stubdevice;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    /** A licence taken by the device, and when. */
    private static final class Licence {
        final Map<String, String> fields;
        final long takenMs = System.currentTimeMillis();

        Licence(Map<String, String> fields) {
            this.fields = fields;
        }

        long secondsLeft() {
            long endMs = takenMs + Long.parseLong(fields.get("duration")) * 1000;
            return Math.max(0, (endMs - System.currentTimeMillis()) / 1000);
        }
    }

    private static final class Session {
        Map<String, String> request;
        Licence licence;
        String keySetId;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /** The offline licences the device keeps, by key set id. */
    private static final Map<String, Licence> OFFLINE = new HashMap<>();

    @Resetter
    public static synchronized void reset() {
        SESSIONS.clear();
        OFFLINE.clear();
    }

    /** Whether the device keeps an offline licence under this key set id. */
    public static synchronized boolean hasOfflineLicence(byte[] keySetId) {
        return OFFLINE.containsKey(hex(keySetId));
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] sessionId = randomBytes();
        synchronized (ShadowMediaDrm.class) {
            SESSIONS.put(hex(sessionId), new Session());
        }
        return sessionId;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        synchronized (ShadowMediaDrm.class) {
            SESSIONS.remove(hex(sessionId));
        }
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("type", keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming");
        request.put("pssh", Base64.getEncoder().encodeToString(init));
        session(scope).request = request;
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", format(request).getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return keyRequest;
    }

    /** Takes the licence; an offline one is kept, and its key set id returned. */
    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        Session session = session(scope);
        Map<String, String> fields = parse(new String(response, StandardCharsets.UTF_8));
        if (session.request == null || !session.request.get("type").equals(fields.get("type"))
                || !session.request.get("pssh").equals(fields.get("pssh")) || !fields.containsKey("duration")) {
            throw new DeniedByServerException("The licence does not answer the key request");
        }
        session.licence = new Licence(fields);
        if (!"offline".equals(fields.get("type"))) {
            return new byte[0];
        }
        byte[] keySetId = randomBytes();
        synchronized (ShadowMediaDrm.class) {
            OFFLINE.put(hex(keySetId), session.licence);
        }
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        Session session = session(sessionId);
        synchronized (ShadowMediaDrm.class) {
            session.licence = OFFLINE.get(hex(keySetId));
        }
        if (session.licence == null) {
            throw new IllegalArgumentException("No offline licence under this key set id");
        }
        session.keySetId = hex(keySetId);
    }

    /** Drops the session's keys; an offline licence restored into it is no longer kept. */
    @Implementation
    protected void removeKeys(byte[] sessionId) {
        Session session = session(sessionId);
        synchronized (ShadowMediaDrm.class) {
            if (session.keySetId != null) {
                OFFLINE.remove(session.keySetId);
            }
        }
        session.licence = null;
        session.keySetId = null;
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        Licence licence = session(sessionId).licence;
        if (licence != null) {
            String left = String.valueOf(licence.secondsLeft());
            status.put("LicenseDurationRemaining", left);
            status.put("PlaybackDurationRemaining", left);
        }
        return status;
    }

    private static synchronized Session session(byte[] sessionId) {
        Session session = sessionId == null ? null : SESSIONS.get(hex(sessionId));
        if (session == null) {
            throw new IllegalStateException("No open session");
        }
        return session;
    }

    private static String format(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return text.toString();
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return fields;
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
