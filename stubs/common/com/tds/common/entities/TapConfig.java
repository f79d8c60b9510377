package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the common library's SDK configuration: the fields the billboard reads. */
public class TapConfig {
    public String clientId;
    public String clientToken;
    public int regionType;
    public TapBillboardConfig tapBillboardConfig = new TapBillboardConfig();

    public static class TapBillboardConfig {
        public String serverUrl;
        public Set<Pair<String, String>> dimensionSet = new HashSet<>();
        public String template;
    }
}
