/*
 * Part of the local stand-in server (see StubServer): the download files of each content of the
 * app's catalog, built at start from the data the way the app's download pipeline takes them.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds, for each content, the files /api/download hands out, and writes the computed "Size"
 * (MB, rounded up), "Hash" (SHA-1 of the main file) and track "ID"/"Size"/"Hash" into the content.
 * <ul>
 * <li>Music: a zip of "01.m4a", "01.dat", "02.m4a"... : each track is a short tone (a WAV of the
 * track's Duration), AES-CBC encrypted with the key SHA-256(dat[0..2047]) and IV dat[2048..2063]
 * of its .dat key file.</li>
 * <li>Book: a zip of each of the content's "Files" (from data/api/contents), encrypted the same way.</li>
 * <li>Movie: an XML manifest named after the content's .mpd file, with a FILE element (PATH, SIZE,
 * HASH) for each of the content's "Files", served beside it.</li>
 * </ul>
 */
final class ContentFiles {

    private static final int KEY_FILE_SIZE = 2064;
    private static final long ZIP_TIME = 1500000000000L;

    /** Files of each content by name; the first one is the one /api/download redirects to. */
    private final Map<Integer, Map<String, byte[]>> files = new HashMap<>();

    ContentFiles(File sourceDir, List<Map<String, Object>> packages) throws IOException, GeneralSecurityException {
        for (Map<String, Object> pkg : packages) {
            for (Map<String, Object> content : AppApi.maps(pkg.get("Contents"))) {
                int id = AppApi.number(content.get("ID"));
                Map<String, byte[]> built = new LinkedHashMap<>();
                String type = (String) content.get("Type");
                if ("Music".equals(type)) {
                    built.put("music" + id + ".zip", music(id, AppApi.maps(content.get("TrackInfo"))));
                } else if ("Book".equals(type)) {
                    built.put("book" + id + ".zip", book(id, sourceDir, (List<?>) content.get("Files")));
                } else {
                    movie(sourceDir, (List<?>) content.get("Files"), built);
                }
                files.put(id, built);
                long total = 0;
                for (byte[] file : built.values()) {
                    total += file.length;
                }
                content.put("Size", (int) ((total + (1 << 20) - 1) >> 20));
                content.put("Hash", sha1(built.values().iterator().next()));
            }
        }
    }

    /** The name of the file /api/download redirects to, or null for an unknown content. */
    String mainFile(int contentId) {
        Map<String, byte[]> built = files.get(contentId);
        return built == null ? null : built.keySet().iterator().next();
    }

    /** A file of a content, or null. */
    byte[] file(int contentId, String name) {
        Map<String, byte[]> built = files.get(contentId);
        return built == null ? null : built.get(name);
    }

    private static byte[] music(int id, List<Map<String, Object>> tracks) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < tracks.size(); i++) {
                Map<String, Object> track = tracks.get(i);
                byte[] audio = tone(seconds((String) track.get("Duration")), i);
                // The app renames the decrypted files 1.m4a... in name order and plays <track ID>.m4a.
                track.put("ID", i + 1);
                track.put("Size", audio.length);
                track.put("Hash", sha1(audio));
                encrypted(zip, String.format("%02d", i + 1), ".m4a", audio, id);
            }
        }
        return out.toByteArray();
    }

    private static byte[] book(int id, File sourceDir, List<?> names) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Object name : names) {
                String file = name.toString();
                int dot = file.lastIndexOf('.');
                encrypted(zip, file.substring(0, dot), file.substring(dot),
                        Files.readAllBytes(new File(sourceDir, file).toPath()), id);
            }
        }
        return out.toByteArray();
    }

    private static void movie(File sourceDir, List<?> names, Map<String, byte[]> built) throws IOException, GeneralSecurityException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MOVIE>\n");
        String base = null;
        Map<String, byte[]> details = new LinkedHashMap<>();
        for (Object name : names) {
            String file = name.toString();
            byte[] data = Files.readAllBytes(new File(sourceDir, file).toPath());
            String ext = file.substring(file.lastIndexOf('.') + 1);
            if ("mpd".equals(ext)) {
                base = file.substring(0, file.length() - 4);
            }
            details.put(file, data);
            xml.append("  <FILE Type=\"").append(ext).append("\"><PATH>").append(file)
                    .append("</PATH><SIZE>").append(data.length).append("</SIZE><HASH>")
                    .append(sha1(data)).append("</HASH></FILE>\n");
        }
        xml.append("</MOVIE>\n");
        built.put(base + ".xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        built.putAll(details);
    }

    /** Adds base+ext encrypted with a new key file, and the key file base+".dat". */
    private static void encrypted(ZipOutputStream zip, String base, String ext, byte[] plain, int seed)
            throws IOException, GeneralSecurityException {
        byte[] keyFile = new byte[KEY_FILE_SIZE];
        new Random(seed * 31L + base.hashCode()).nextBytes(keyFile);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(keyFile, 2048));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(keyFile, 2048, 16));
        entry(zip, base + ext, cipher.doFinal(plain));
        entry(zip, base + ".dat", keyFile);
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** "m:ss" or "h:mm:ss" in seconds. */
    private static int seconds(String duration) {
        int seconds = 0;
        for (String part : duration.split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        return seconds;
    }

    /** A WAV (8 kHz, 8 bit, mono) of a sine tone, one semitone higher for each track. */
    private static byte[] tone(int seconds, int track) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        double frequency = 440 * Math.pow(2, track / 12.0);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.array();
    }

    static String sha1(byte[] data) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
