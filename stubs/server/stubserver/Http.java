/*
 * Part of the local stand-in server (see StubServer): one request and its answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: its path, query parameters, headers and cookies, and the ways to answer it.
 */
public final class Http {

    private final HttpExchange exchange;
    private final Map<String, String> params = new LinkedHashMap<>();

    Http(HttpExchange exchange) throws UnsupportedEncodingException {
        this.exchange = exchange;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** A query parameter, or null when it is absent. */
    public String param(String name) {
        return params.get(name);
    }

    /** All query parameters, in their order. */
    public Map<String, String> params() {
        return params;
    }

    /** A query parameter as a number; a missing or malformed one throws (answered with 500). */
    public int intParam(String name) {
        return Integer.parseInt(param(name));
    }

    /** The request body decoded as a posted form (name=value pairs joined by &amp;). */
    public Map<String, String> form() throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The request body, e.g. a posted form. */
    public byte[] body() throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value of a cookie sent with the request, or null. */
    public String cookie(String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The base URL the client used to reach this server, e.g. "http://127.0.0.1:40123". */
    public String baseUrl() {
        return "http://" + header("Host");
    }

    /** Adds a response header (several of one name are allowed, as for Set-Cookie). */
    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    /** Answers with a body; a HEAD request gets the headers (with Content-Length) only. */
    public void send(int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if ("HEAD".equals(method())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers 200 with a JSON document. */
    public void json(Object tree) throws IOException {
        send(200, "application/json; charset=UTF-8", Json.write(tree));
    }

    /** Answers with a status and no body. */
    public void status(int status) throws IOException {
        send(status, null, new byte[0]);
    }

    public void redirect(String location) throws IOException {
        addHeader("Location", location);
        status(302);
    }

    /**
     * Answers with a file's bytes, honouring "Range: bytes=first-[last]" with 206, or 416 when
     * the range starts past the end.
     */
    public void file(byte[] data, String contentType) throws IOException {
        String range = header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(200, contentType, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", 2);
        int first = Integer.parseInt(bounds[0].trim());
        int last = bounds.length > 1 && !bounds[1].trim().isEmpty()
                ? Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1) : data.length - 1;
        if (first >= data.length || first > last) {
            addHeader("Content-Range", "bytes */" + data.length);
            status(416);
            return;
        }
        addHeader("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        send(206, contentType, java.util.Arrays.copyOfRange(data, first, last + 1));
    }
}
