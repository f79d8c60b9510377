package com.tds.common.net.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the common library's host replacement; setReplacedHost maps a host to its replacement. */
public class HostReplaceUtil {
    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();

    private final Map<String, String> replacements = new ConcurrentHashMap<>();

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    public void setReplacedHost(String host, String replacement) {
        replacements.put(host, replacement);
    }

    public String getReplacedHost(String url) {
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue() + url.substring(entry.getKey().length());
            }
        }
        return url;
    }
}
