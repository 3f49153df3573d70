/*
 * Stand-in for ExoPlayer 2.6's UriUtil, part of the ExoPlayer stand-in (a player engine): resolves
 * a reference against a base URI as RFC 3986 section 5.2 describes.
 */
package com.google.android.exoplayer2.util;

import android.net.Uri;

public final class UriUtil {

    private UriUtil() {
    }

    public static Uri resolveToUri(String baseUri, String referenceUri) {
        return Uri.parse(resolve(baseUri, referenceUri));
    }

    public static String resolve(String baseUri, String referenceUri) {
        baseUri = baseUri == null ? "" : baseUri;
        referenceUri = referenceUri == null ? "" : referenceUri;
        String[] ref = split(referenceUri);
        if (ref[0] != null) {
            return join(ref[0], ref[1], removeDotSegments(ref[2]), ref[3], ref[4]);
        }
        String[] base = split(baseUri);
        String authority;
        String path;
        String query;
        if (ref[1] != null) {
            authority = ref[1];
            path = removeDotSegments(ref[2]);
            query = ref[3];
        } else {
            authority = base[1];
            if (ref[2].isEmpty()) {
                path = base[2];
                query = ref[3] != null ? ref[3] : base[3];
            } else {
                if (ref[2].startsWith("/")) {
                    path = removeDotSegments(ref[2]);
                } else if (base[1] != null && base[2].isEmpty()) {
                    path = removeDotSegments("/" + ref[2]);
                } else {
                    path = removeDotSegments(base[2].substring(0, base[2].lastIndexOf('/') + 1) + ref[2]);
                }
                query = ref[3];
            }
        }
        return join(base[0], authority, path, query, ref[4]);
    }

    /** Splits a URI into scheme, authority, path, query and fragment (null when absent; path never null). */
    private static String[] split(String uri) {
        String[] parts = new String[5];
        int fragment = uri.indexOf('#');
        if (fragment >= 0) {
            parts[4] = uri.substring(fragment + 1);
            uri = uri.substring(0, fragment);
        }
        int query = uri.indexOf('?');
        if (query >= 0) {
            parts[3] = uri.substring(query + 1);
            uri = uri.substring(0, query);
        }
        int colon = uri.indexOf(':');
        int slash = uri.indexOf('/');
        if (colon > 0 && (slash < 0 || colon < slash)) {
            parts[0] = uri.substring(0, colon);
            uri = uri.substring(colon + 1);
        }
        if (uri.startsWith("//")) {
            int end = uri.indexOf('/', 2);
            if (end < 0) {
                end = uri.length();
            }
            parts[1] = uri.substring(2, end);
            uri = uri.substring(end);
        }
        parts[2] = uri;
        return parts;
    }

    private static String join(String scheme, String authority, String path, String query, String fragment) {
        StringBuilder builder = new StringBuilder();
        if (scheme != null) {
            builder.append(scheme).append(':');
        }
        if (authority != null) {
            builder.append("//").append(authority);
        }
        builder.append(path);
        if (query != null) {
            builder.append('?').append(query);
        }
        if (fragment != null) {
            builder.append('#').append(fragment);
        }
        return builder.toString();
    }

    private static String removeDotSegments(String path) {
        StringBuilder output = new StringBuilder();
        String input = path;
        while (!input.isEmpty()) {
            if (input.startsWith("../")) {
                input = input.substring(3);
            } else if (input.startsWith("./")) {
                input = input.substring(2);
            } else if (input.startsWith("/./")) {
                input = input.substring(2);
            } else if (input.equals("/.")) {
                input = "/";
            } else if (input.startsWith("/../") || input.equals("/..")) {
                input = "/" + input.substring(input.equals("/..") ? 3 : 4);
                int last = output.lastIndexOf("/");
                output.setLength(Math.max(last, 0));
            } else if (input.equals(".") || input.equals("..")) {
                input = "";
            } else {
                int next = input.indexOf('/', input.startsWith("/") ? 1 : 0);
                if (next < 0) {
                    next = input.length();
                }
                output.append(input, 0, next);
                input = input.substring(next);
            }
        }
        return output.toString();
    }
}
