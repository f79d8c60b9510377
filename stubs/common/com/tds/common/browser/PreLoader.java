package com.tds.common.browser;

import android.util.Log;

import com.tds.common.net.TdsHttp;
import com.tds.common.net.util.HostReplaceUtil;

import java.util.Collections;

/** Stand-in for the common library's page preloader: fetches the page in the background. */
public class PreLoader {
    private static final PreLoader INSTANCE = new PreLoader();

    public static PreLoader getInstance() {
        return INSTANCE;
    }

    public void preload(String url) {
        new Thread(() -> {
            try {
                TdsHttp.newClientBuilder().build().execute("GET",
                        HostReplaceUtil.getInstance().getReplacedHost(url), Collections.emptyMap());
            } catch (Exception e) {
                Log.w("PreLoader", "preload failed: " + url, e);
            }
        }).start();
    }
}
