package com.tds.common.net.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the common library's URL helper. */
public class HttpUtil {
    /** Appends the queries, encoded; a null value is left out. */
    public static String buildUrl(String url, Map<String, String> queries) {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : queries.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            sb.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return sb.toString();
    }
}
