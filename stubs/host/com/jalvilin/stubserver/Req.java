// Stand-in backend (the app's real server can't be had): one parsed request of the stub server.
// Reads the query string, a form body (x-www-form-urlencoded) and a multipart body (fields and
// file parts), and decodes the app's AES-encoded values (the AES contract in the dev rules).
package com.jalvilin.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Req {
    static final String AES_KEY = "KissOneAes256Key0123456789abcdef";
    static final String AES_IV = "KissOneAesIv0123";

    /** One uploaded file part. */
    record Part(String fileName, String contentType, byte[] bytes) {
    }

    final HttpExchange ex;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (lower.startsWith("multipart/")) {
            int b = lower.indexOf("boundary=");
            if (b >= 0) {
                String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
                parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, byte[] delim) {
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next boundary
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, contentEnd));
            String name = headerParam(head, "name");
            String fileName = headerParam(head, "filename");
            String ctype = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) ctype = line.substring(13).trim();
            }
            if (name != null) {
                if (fileName != null) files.put(name, new Part(fileName, ctype, content));
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    String str(String key) {
        String v = params.get(key);
        return v == null ? null : v.trim();
    }

    /** An int field, or def when absent or not a number. */
    int num(String key, int def) {
        try {
            return Integer.parseInt(str(key));
        } catch (Exception e) {
            return def;
        }
    }

    /** An AES-encoded field decoded to its plain text; null when absent or undecodable. */
    String aes(String key) {
        String v = params.get(key);
        if (v == null || v.isEmpty()) return null;
        return decode(v);
    }

    /** The token the app sends: header "token", else any header value that is a known token. */
    String token(Map<String, Long> tokens) {
        String t = ex.getRequestHeaders().getFirst("token");
        if (t != null && tokens.containsKey(t.trim())) return t.trim();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            for (String v : e.getValue()) {
                String s = v.trim();
                if (s.regionMatches(true, 0, "Bearer ", 0, 7)) s = s.substring(7).trim();
                if (tokens.containsKey(s)) return s;
            }
        }
        return null;
    }

    /** AES/CBC/PKCS5Padding, Base64 text; a '+' that arrived as a space is put back. */
    static String decode(String b64) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.US_ASCII)));
            byte[] raw = Base64.getDecoder().decode(b64.trim().replace(' ', '+'));
            return new String(c.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
