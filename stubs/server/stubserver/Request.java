// Stands in for the monitoring centre's server: a small working replacement the app talks to in tests and manual runs.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as the endpoints see it. The query is parsed by hand and leniently: raw brackets and
 * braces, bad escapes, and values that pack further parameters ("101&FechaDesde=...").
 */
final class Request {

    record Part(String name, String filename, String contentType, byte[] data) {
    }

    final String method;
    final String path;
    final Map<String, String> params;
    final byte[] body;
    final String contentType;
    final String baseUrl;

    Request(String method, String rawPath, String rawQuery, byte[] body, String contentType, String host) {
        this.method = method.toUpperCase();
        String decoded = decode(rawPath.replace("+", "%2B"));
        this.path = decoded.length() > 1 && decoded.endsWith("/") ? decoded.substring(0, decoded.length() - 1) : decoded;
        this.params = parseQuery(rawQuery);
        this.body = body;
        this.contentType = contentType == null ? "" : contentType;
        this.baseUrl = "http://" + host;
    }

    String param(String name) {
        return params.getOrDefault(name, "");
    }

    String lastSegment() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    JsonElement json() {
        return lenientJson(new String(body, StandardCharsets.UTF_8));
    }

    /** Reads one JSON value; unquoted names and values, single quotes and trailing text are accepted. */
    static JsonElement lenientJson(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    List<Part> parts() {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        List<Part> parts = new ArrayList<>();
        if (!m.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
            if (next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            parts.add(new Part(attribute(head, "name"), attribute(head, "filename"),
                    attribute(head, "content-type"), Arrays.copyOfRange(body, headEnd + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String head, String name) {
        Pattern p = name.equals("content-type")
                ? Pattern.compile("(?im)^content-type:\\s*(\\S+)")
                : Pattern.compile("(?i)(?<![a-z])" + name + "=\"([^\"]*)\"");
        Matcher m = p.matcher(head);
        return m.find() ? m.group(1) : "";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The first value of a name wins; names are matched case-insensitively. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            int amp = value.indexOf('&');
            if (amp >= 0 && value.indexOf('=', amp) > 0 && !value.startsWith("[") && !value.startsWith("{")) {
                parseQuery(value.substring(amp + 1)).forEach(map::putIfAbsent);
                value = value.substring(0, amp);
            }
            map.putIfAbsent(key, value);
        }
        return map;
    }

    /** Percent-decoding that keeps a '%' not followed by two hex digits; '+' is a space. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
