package com.renvatro.android.vigicontrol.helper.strings;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

    /**
     * Returns url without every query parameter named param; the rest of the url is kept as
     * written.
     */
    public static String removeParameterFromQuery(String url, String param) throws MalformedURLException {
        String query = new URL(url).getQuery();
        if (query == null) {
            return url;
        }
        int queryStart = url.indexOf('?');
        int queryEnd = queryStart + 1 + query.length();

        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals >= 0 ? pair.substring(0, equals) : pair;
            if (name.equals(param)) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(pair);
        }

        String result = url.substring(0, queryStart);
        if (kept.length() > 0) {
            result += "?" + kept;
        }
        return result + url.substring(queryEnd);
    }

    /**
     * Trims a content type such as "application/json; charset=utf-8 ", which MediaType.parse
     * rejects with its trailing space.
     */
    public static String cleanType(String type) {
        return type == null ? null : type.trim();
    }
}
