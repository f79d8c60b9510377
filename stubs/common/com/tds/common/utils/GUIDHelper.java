package com.tds.common.utils;

import java.util.UUID;

/** Stand-in for the common library's device id: made on first use. */
public enum GUIDHelper {
    INSTANCE;

    private volatile String uid;

    public synchronized String getUID() {
        if (uid == null) {
            uid = UUID.randomUUID().toString();
        }
        return uid;
    }

    public boolean initialized() {
        return uid != null;
    }
}
