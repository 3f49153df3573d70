/*
 * Part of the local stand-in server (see StubServer): the app's REST API (/api/*), with the
 * download files (/files/*) and web pages (/pages/*) it points to. Data: stubs/server/data/api
 * (packages.json, users.json, notices.json, contents/, images/, pages/).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's REST API. Answers are JSON objects with "Result" ("OK" or "NG") and, for NG, a
 * "Message" code; the session is the PHPSESSID cookie set by /api/login. Calls that need a user
 * answer HTTP 401 without a valid session; a malformed parameter gives 500, an unknown package or
 * path 404.
 */
final class AppApi implements StubServer.Area {

    // Message codes of NG answers.
    /** Wrong mail address or password. */
    static final String MSG_LOGIN = "4";
    /** The user's number of devices is used up. */
    static final String MSG_DEVICES = "5";
    /** The user has no packages. */
    static final String MSG_NO_PACKAGES = "13";
    /** The package or content is not the user's. */
    static final String MSG_NOT_PURCHASED = "14";
    /** The requested page of the catalog holds no packages. */
    static final String MSG_NO_MORE = "15";
    /** No downloads left. */
    static final String MSG_NO_DOWNLOADS = "23";
    /** The download period is over. */
    static final String MSG_PERIOD_OVER = "24";
    /** Unknown web page. */
    static final String MSG_NO_PAGE = "30";

    private static final String[] IMAGE_SIZES = {"L", "M", "S"};

    private List<Map<String, Object>> packages;
    private List<Map<String, Object>> users;
    private List<Map<String, Object>> notices;
    private ContentFiles contentFiles;
    private File pages;
    private File images;

    /** The user of each session (PHPSESSID). */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    /** The devices (idfa) each user (UserNo) has logged in from. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** Downloads left, by "UserNo/contentId"; a content that is absent has no limit. */
    private final Map<String, Integer> downloadsLeft = new ConcurrentHashMap<>();

    @Override
    public void register(StubServer server) throws IOException {
        File dir = server.data("api");
        packages = maps(Json.read(new File(dir, "packages.json")));
        users = maps(Json.read(new File(dir, "users.json")));
        notices = maps(Json.read(new File(dir, "notices.json")));
        pages = new File(dir, "pages");
        images = new File(dir, "images");
        try {
            contentFiles = new ContentFiles(new File(dir, "contents"), packages);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        prepare(server.url());

        server.handle("/api/login", this::login);
        server.handle("/api/logout", this::logout);
        server.handle("/api/getnotice", this::notices);
        server.handle("/api/newpackagelist", this::catalog);
        server.handle("/api/newpackage", this::catalogPackage);
        server.handle("/api/userpackagelist", this::userPackages);
        server.handle("/api/userpackage", this::userPackage);
        server.handle("/api/downloadcount", this::downloadCount);
        server.handle("/api/downloadend", this::downloadEnd);
        server.handle("/api/download", this::download);
        server.handle("/api/webpage", this::webPage);
        server.handle("/api/image", this::image);
        server.handle("/files/", this::file);
        server.handle("/pages/", this::page);
    }

    /** Image id lists become {ID, Type} lists, site paths absolute URLs, and counts are set. */
    private void prepare(String baseUrl) {
        for (Map<String, Object> pkg : packages) {
            images(pkg, "JacketURL");
            images(pkg, "BannerURL");
            absolute(pkg, "MakerURL", baseUrl);
            for (Map<String, Object> audition : maps(pkg.get("Auditions"))) {
                absolute(audition, "URL", baseUrl);
            }
            int musicCount = 0;
            for (Map<String, Object> content : maps(pkg.get("Contents"))) {
                images(content, "ThumbnailURL");
                for (Map<String, Object> track : maps(content.get("TrackInfo"))) {
                    images(track, "JacketURL");
                    musicCount++;
                }
            }
            pkg.put("MusicCount", musicCount);
        }
        for (Map<String, Object> notice : notices) {
            absolute(notice, "URL", baseUrl);
        }
        for (Map<String, Object> user : users) {
            for (Map<String, Object> purchase : maps(user.get("Packages"))) {
                for (Map<String, Object> content : maps(findPackage(number(purchase.get("ID"))).get("Contents"))) {
                    if (purchase.get("DlCount") != null) {
                        downloadsLeft.put(user.get("UserNo") + "/" + content.get("ID"), number(purchase.get("DlCount")));
                    }
                }
            }
        }
    }

    private static void images(Map<String, Object> map, String key) {
        if (map.get(key) instanceof List) {
            List<Object> list = new ArrayList<>();
            List<?> ids = (List<?>) map.get(key);
            for (int i = 0; i < ids.size(); i++) {
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("ID", ids.get(i));
                image.put("Type", IMAGE_SIZES[Math.min(i, 2)]);
                list.add(image);
            }
            map.put(key, list);
        }
    }

    private static void absolute(Map<String, Object> map, String key, String baseUrl) {
        Object value = map.get(key);
        if (value instanceof String && ((String) value).startsWith("/")) {
            map.put(key, baseUrl + value);
        }
    }

    // ---- answers

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Result", "OK");
        return answer;
    }

    private static Map<String, Object> ng(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Result", "NG");
        answer.put("Message", message);
        return answer;
    }

    private void login(Http http) throws IOException {
        Map<String, Object> user = null;
        for (Map<String, Object> candidate : users) {
            if (candidate.get("Mail").equals(http.param("id")) && sha1Hex((String) candidate.get("Password")).equals(http.param("pw"))) {
                user = candidate;
            }
        }
        if (user == null) {
            http.json(ng(MSG_LOGIN));
            return;
        }
        String userNo = (String) user.get("UserNo");
        Set<String> known = devices.computeIfAbsent(userNo, k -> Collections.synchronizedSet(new HashSet<>()));
        synchronized (known) {
            if (!known.contains(http.param("idfa")) && known.size() >= number(user.get("Devices"))) {
                http.json(ng(MSG_DEVICES));
                return;
            }
            known.add(http.param("idfa"));
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        http.addHeader("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        Map<String, Object> answer = ok();
        answer.put("UserNo", userNo);
        answer.put("idfa", http.param("idfa"));
        answer.put("language", http.param("language"));
        http.json(answer);
    }

    /** The app sends the password as the hex SHA-1 of its UTF-8 bytes, on first login and re-login. */
    private static String sha1Hex(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void logout(Http http) throws IOException {
        String session = http.cookie("PHPSESSID");
        if (session != null) {
            sessions.remove(session);
        }
        http.addHeader("Set-Cookie", "PHPSESSID=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; path=/");
        http.json(ok());
    }

    /** The user of the request's session, or null (then 401 has been answered). */
    private Map<String, Object> user(Http http) throws IOException {
        String session = http.cookie("PHPSESSID");
        Map<String, Object> user = session == null ? null : sessions.get(session);
        if (user == null) {
            http.status(401);
        }
        return user;
    }

    private void notices(Http http) throws IOException {
        List<Map<String, Object>> sorted = new ArrayList<>(notices);
        sorted.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("ReleaseDate"))
                .thenComparing(n -> number(n.get("ID"))).reversed());
        Map<String, Object> answer = ok();
        answer.put("Notices", page(sorted, http));
        http.json(answer);
    }

    /** The catalog, sorted by sort (Regist, Release or Kana) and order (ASC or DESC), page by page. */
    private void catalog(Http http) throws IOException {
        String sort = http.param("sort");
        final String key = "Release".equals(sort) ? "ReleaseDate" : "Kana".equals(sort) ? "TitleKana" : "RegistDate";
        List<Map<String, Object>> sorted = new ArrayList<>(packages);
        sorted.sort(Comparator.comparing(p -> (String) p.get(key)));
        if ("DESC".equals(http.param("order"))) {
            Collections.reverse(sorted);
        }
        List<Map<String, Object>> page = page(sorted, http);
        if (page.isEmpty()) {
            http.json(ng(MSG_NO_MORE));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> pkg : page) {
            list.add(view(pkg, null, null));
        }
        Map<String, Object> answer = ok();
        answer.put("Packages", list);
        http.json(answer);
    }

    private void catalogPackage(Http http) throws IOException {
        Map<String, Object> pkg = findPackage(http.intParam("id"));
        if (pkg == null) {
            http.status(404);
            return;
        }
        Map<String, Object> answer = ok();
        answer.put("Packages", view(pkg, null, null));
        http.json(answer);
    }

    private void userPackages(Http http) throws IOException {
        Map<String, Object> user = user(http);
        if (user == null) {
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> purchase : maps(user.get("Packages"))) {
            list.add(view(findPackage(number(purchase.get("ID"))), purchase, (String) user.get("UserNo")));
        }
        if (list.isEmpty()) {
            http.json(ng(MSG_NO_PACKAGES));
            return;
        }
        Map<String, Object> answer = ok();
        answer.put("Packages", list);
        http.json(answer);
    }

    private void userPackage(Http http) throws IOException {
        Map<String, Object> user = user(http);
        if (user == null) {
            return;
        }
        int id = http.intParam("id");
        for (Map<String, Object> purchase : maps(user.get("Packages"))) {
            if (number(purchase.get("ID")) == id) {
                Map<String, Object> answer = ok();
                answer.put("Packages", view(findPackage(id), purchase, (String) user.get("UserNo")));
                http.json(answer);
                return;
            }
        }
        http.json(ng(MSG_NOT_PURCHASED));
    }

    private void downloadCount(Http http) throws IOException {
        Map<String, Object> user = user(http);
        if (user == null) {
            return;
        }
        int contentId = http.intParam("contentid");
        String refusal = refusal(user, contentId);
        if (refusal != null && !MSG_NO_DOWNLOADS.equals(refusal)) {
            http.json(ng(refusal));
            return;
        }
        Map<String, Object> answer = ok();
        answer.put("Count", downloadsLeft.get(user.get("UserNo") + "/" + contentId));
        http.json(answer);
    }

    /** A finished download: one download fewer is left (unless there is no limit). */
    private void downloadEnd(Http http) throws IOException {
        Map<String, Object> user = user(http);
        if (user == null) {
            return;
        }
        int contentId = http.intParam("contentid");
        String refusal = refusal(user, contentId);
        if (refusal != null) {
            http.json(ng(refusal));
            return;
        }
        downloadsLeft.computeIfPresent(user.get("UserNo") + "/" + contentId, (k, left) -> left - 1);
        http.json(ok());
    }

    /** HEAD and GET: redirects to the content's file (403 when the user may not download it). */
    private void download(Http http) throws IOException {
        Map<String, Object> user = user(http);
        if (user == null) {
            return;
        }
        int contentId = http.intParam("contentid");
        if (refusal(user, contentId) != null) {
            http.status(403);
            return;
        }
        http.redirect(http.baseUrl() + "/files/" + contentId + "/" + contentFiles.mainFile(contentId));
    }

    /** Why the user may not download the content now, or null when they may. */
    private String refusal(Map<String, Object> user, int contentId) {
        for (Map<String, Object> purchase : maps(user.get("Packages"))) {
            for (Map<String, Object> content : maps(findPackage(number(purchase.get("ID"))).get("Contents"))) {
                if (number(content.get("ID")) == contentId) {
                    if (expired((String) purchase.get("DlEndDate"))) {
                        return MSG_PERIOD_OVER;
                    }
                    Integer left = downloadsLeft.get(user.get("UserNo") + "/" + contentId);
                    return left != null && left <= 0 ? MSG_NO_DOWNLOADS : null;
                }
            }
        }
        return MSG_NOT_PURCHASED;
    }

    private static boolean expired(String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            return format.parse(endDate).before(new Date());
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private void webPage(Http http) throws IOException {
        String name = http.param("page") + ".html";
        if (!new File(pages, name).isFile() || name.contains("/")) {
            http.json(ng(MSG_NO_PAGE));
            return;
        }
        Map<String, Object> answer = ok();
        answer.put("URL", http.baseUrl() + "/pages/" + name);
        http.json(answer);
    }

    private void image(Http http) throws IOException {
        String id = String.valueOf(http.intParam("imgid"));
        String[] types = {"jpg", "image/jpeg", "png", "image/png", "gif", "image/gif"};
        for (int i = 0; i < types.length; i += 2) {
            File file = new File(images, id + "." + types[i]);
            if (file.isFile()) {
                http.send(200, types[i + 1], Files.readAllBytes(file.toPath()));
                return;
            }
        }
        http.status(404);
    }

    /** /files/(content id)/(name): a content's download file, with Range. */
    private void file(Http http) throws IOException {
        String[] parts = http.path().split("/");
        byte[] data = parts.length == 4 ? contentFiles.file(Integer.parseInt(parts[2]), parts[3]) : null;
        if (data == null) {
            http.status(404);
            return;
        }
        String name = parts[3];
        http.file(data, name.endsWith(".xml") ? "application/xml" : name.endsWith(".mpd") ? "application/dash+xml"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream");
    }

    private void page(Http http) throws IOException {
        File file = new File(pages, http.path().substring("/pages/".length()));
        if (http.path().indexOf('/', "/pages/".length()) >= 0 || !file.isFile()) {
            http.status(404);
            return;
        }
        http.send(200, "text/html; charset=UTF-8", Files.readAllBytes(file.toPath()));
    }

    // ---- data

    private Map<String, Object> findPackage(int id) {
        for (Map<String, Object> pkg : packages) {
            if (number(pkg.get("ID")) == id) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * A package as the API sends it; for a purchase, each content gets the user's "DlCount"
     * (downloads left, null for no limit) and "DlEndDate".
     */
    private Map<String, Object> view(Map<String, Object> pkg, Map<String, Object> purchase, String userNo) {
        Map<String, Object> view = new LinkedHashMap<>(pkg);
        view.remove("RegistDate");
        List<Object> contents = new ArrayList<>();
        for (Map<String, Object> content : maps(pkg.get("Contents"))) {
            Map<String, Object> copy = new LinkedHashMap<>(content);
            copy.remove("Files");
            if (purchase != null) {
                copy.put("DlCount", downloadsLeft.get(userNo + "/" + content.get("ID")));
                copy.put("DlEndDate", purchase.get("DlEndDate"));
            }
            contents.add(copy);
        }
        view.put("Contents", contents);
        return view;
    }

    /** One page of a list by the "count" and "page" (from 1) parameters; all when count is absent or "null". */
    private static <T> List<T> page(List<T> list, Http http) {
        String count = http.param("count");
        String page = http.param("page");
        if (count == null || "null".equals(count)) {
            return list;
        }
        int size = Integer.parseInt(count);
        int from = (page == null || "null".equals(page) ? 0 : Integer.parseInt(page) - 1) * size;
        return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object list) {
        return list == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) list;
    }

    static int number(Object value) {
        return ((Number) value).intValue();
    }
}
