/*
 * Shows a web billboard panel and tracks badge state for it. init fixes the server URL by region,
 * registers a billboard client and a tracking client with Skynet, and preloads the panel URL.
 * getBadgeDetails either serves a badge result cached for five minutes or queries BadgeModel, on
 * one shared single-thread scheduler. openPanel fetches badge details to get the close-button
 * image, then shows a dialog fragment. On dismiss it may mark the content read and submit a
 * reading record, and it always tries to send a close tracking event. Custom link clicks from the
 * panel are forwarded to registered listeners. init must run before getBadgeDetails or openPanel,
 * which report an error otherwise.
 */
package com.tapsdk.billboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BadgeModel;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;
import com.tds.common.browser.PreLoader;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Scheduler;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapBillboardImpl implements ITapBillboard {

    private static final String TAG = "TapBillboard";

    /**
     * Set as the last step of init, so the checks in getBadgeDetails, openPanel and
     * trackCloseEvent pass only once config, clients and preload are in place.
     */
    private volatile boolean initialized = false;

    private TapConfig tapConfig;

    private BadgeModel badgeModel = new BadgeModel();

    /**
     * -1 means no cache window is open; it is cleared before each fetch and stamped when the
     * fetched result arrives.
     */
    private long lastUpdateTime = -1L;

    /**
     * Five minutes: 1000 * 60 * 5 = 300,000 ms.
     */
    private static final long FETCH_BADGE_INFO_INTERVAL = 1000 * 60 * 5;

    /**
     * The last fetched badge result; an all-read dismiss sets its showRedDot to 0, so cache hits
     * report no red dot until the next fetch.
     */
    private volatile BadgeDetails cachedBadgeInfo = null;

    /**
     * Non-null while a panel is showing; the dismiss callback resets it, and openPanelReal checks
     * it to avoid stacking a second panel.
     */
    TapBillboardDialogFragment billboardDialogFragment;

    /**
     * A HashSet, so a listener registered twice is still notified once per click.
     */
    private Set<CustomLinkListener> listenerSet = new HashSet<>();

    /**
     * One thread runs every getBadgeDetails cache check and update, so concurrent subscribers do
     * not interleave them.
     */
    static Scheduler single = Schedulers.from(Executors.newSingleThreadExecutor());

    @Override
    public void init(TapConfig tapConfig) {
        this.tapConfig = tapConfig;

        if (tapConfig.regionType != 0) {
            // Only a non-zero regionType overrides serverUrl; region 0 keeps the configured value.
            // The host uses at most the first 8 characters of clientId: "abcdefghij" becomes
            // "abcdefgh", and shorter ids are used whole.
            tapConfig.tapBillboardConfig.serverUrl = "https://{client_id}.billboard.ap-sg.tapapis.com"
                    .replace(
                            "{client_id}", this.tapConfig.clientId
                                    .substring(0,
                                            Math.min(this.tapConfig.clientId.length(), 8)
                                    )
                    );
        }
        // Preload must follow the serverUrl override above, because generateTargetUrl builds the
        // panel URL from serverUrl.
        initSkynet();
        PreLoader.getInstance().preload(generateTargetUrl());
        initialized = true;
    }

    private void initSkynet() {
        TdsHttp.Client client = TdsHttp.newClientBuilder().build();
        String originBaseUrl;
        // The billboard host uses the same 8-character clientId prefix, picked by a raw regionType
        // == 0 test, and may then be swapped by HostReplaceUtil.
        if(tapConfig.regionType==0) originBaseUrl = "https://{client_id}.billboard.tds1.tapapis.cn"
                .replace("{client_id}", tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        else originBaseUrl = "https://{client_id}.billboard.ap-sg.tapapis.com"
                .replace("{client_id}", tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        String targetBaseUrl = HostReplaceUtil.getInstance().getReplacedHost(originBaseUrl);

        TdsApiClient tdsApiClient = new TdsApiClient.Builder()
                .baseUrl(targetBaseUrl)
                .tdsClient(client)
                .build();
        Skynet.getInstance().registerTdsClient("TapBillboardSDK", tdsApiClient);
        TdsHttp.Client trackClient = TdsHttp.newClientBuilder().build();
        String targetTrackBaseUrl;
        // The tracking host is picked through RegionUtil's region mapping rather than the raw zero
        // test used for the billboard host.
        if(RegionUtil.getRegionType(tapConfig.regionType) == RegionType.CN) {
            targetTrackBaseUrl = "https://tap-snow.cn-beijing.log.aliyuncs.com";
        } else {
            targetTrackBaseUrl = "https://tap-snow-hk.log-global.aliyuncs.com";
        }
        TdsApiClient tdsTrackApiClient = new TdsApiClient.Builder()
                .baseUrl(targetTrackBaseUrl)
                .tdsClient(trackClient)
                .build();
        // trackCloseEvent looks this client up by this exact name, so the two strings must match.
        Skynet.getInstance().registerTdsClient("TapBillboardTrackSDK", tdsTrackApiClient);
    }

    @Override
    public Observable<BadgeDetails> getBadgeDetails() {
        // When not initialized, the error is delivered through the observable rather than thrown.
        if (!initialized) {
            return Observable.error(new IllegalStateException("TapBillboard not initialized"));
        }

        // Emitting a single null value defers the cache decision to subscription time, on the
        // single scheduler, instead of to call time.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .flatMap(new Func1<Void, Observable<? extends BadgeDetails>>() {
                    @Override
                    public Observable<? extends BadgeDetails> call(Void ignore) {
                        // Example: fetched at time t, a subscription at t+299,999 ms gets the
                        // cache and one at t+300,000 ms fetches again.
                        if (cachedBadgeInfo != null && lastUpdateTime != -1L
                                && System.currentTimeMillis() - lastUpdateTime < FETCH_BADGE_INFO_INTERVAL) {
                            return Observable.just(cachedBadgeInfo);
                        } else {
                            // Clearing before the query means a failed query leaves no window
                            // open, so the next call fetches again.
                            lastUpdateTime = -1L;
                            return badgeModel.queryBadgeDetailsAsync(
                                    tapConfig.clientId,
                                    GUIDHelper.INSTANCE.getUID(),
                                    tapConfig.tapBillboardConfig.dimensionSet,
                                    tapConfig.tapBillboardConfig.template,
                                    tapConfig.clientToken
                            );
                        }
                    }
                })
                .map(new Func1<BadgeDetails, BadgeDetails>() {
                    @Override
                    public BadgeDetails call(BadgeDetails badgeDetails) {
                        // Only a fetch, having cleared the timestamp, starts a new window.
                        cachedBadgeInfo = badgeDetails;
                        if (lastUpdateTime == -1L) {
                            lastUpdateTime = System.currentTimeMillis();
                        }

                        return badgeDetails;
                    }
                })
                .subscribeOn(single);
    }

    /**
     * Joins lang, dimension_list, template and query_nameless as key=value pairs with '&',
     * skipping null or empty values. Order follows HashMap iteration. Values are not URL-encoded
     * before the whole string is Base64-encoded.
     */
    private String generateBusinessParams() {
        String lang = LocalizeManager.getPreferredLanguageString();
        String template = tapConfig.tapBillboardConfig.template;
        Map<String, String> queries = new HashMap<>();

        if (lang != null && lang.length() > 0) {
            queries.put("lang", lang);
        }
        // Each pair becomes a one-key object: pairs (a,1),(b,2) give [{"a":"1"},{"b":"2"}]. If put
        // fails, the object is still appended empty.
        if (tapConfig.tapBillboardConfig.dimensionSet.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Pair<String, String> pair : tapConfig.tapBillboardConfig.dimensionSet) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(pair.first, pair.second);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            queries.put("dimension_list", jsonArray.toString());
        }
        // Any template other than "navigate" or "image" is left out of the query.
        if (template != null && template.length() > 0
                && (template.equals("navigate") || template.equals("image"))) {
            queries.put("template", template);
        }
        // A null or empty clientToken is dropped by the loop below.
        queries.put("query_nameless", tapConfig.clientToken);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : queries.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() == 0) {
                continue;
            }
            if (entry.getValue() == null || entry.getValue().length() == 0) {
                continue;
            }

            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());

        }
        Log.d(TAG, "business:" + sb.toString());

        // URL_SAFE uses '-' and '_', NO_PADDING drops '=', and NO_WRAP omits newlines, so the
        // result fits in a URL query. For example, "a=b" encodes to "YT1i".
        return new String(Base64.encode(sb.toString().getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Same join-and-encode steps as generateBusinessParams, but over device and OS fields.
     */
    private String generateTrackParams() {
        Map<String, String> queries = new HashMap<>();

        queries.put("OS", "Android");
        queries.put("SV", Build.VERSION.RELEASE);
        queries.put("DEB", Build.MANUFACTURER);
        queries.put("DEM", Build.MODEL);
        queries.put("SDKVC", "31600001");
        // DEVICEID is added only once GUIDHelper reports it is initialized; otherwise the key is
        // absent.
        if (GUIDHelper.INSTANCE.initialized()) {
            queries.put("DEVICEID", GUIDHelper.INSTANCE.getUID());
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : queries.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() == 0) {
                continue;
            }
            if (entry.getValue() == null || entry.getValue().length() == 0) {
                continue;
            }

            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());

        }
        Log.d(TAG, "track:" + sb.toString());

        return new String(Base64.encode(sb.toString().getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private String generateTargetUrl() {
        // The panel URL is serverUrl + "/webapp/" + clientId.
        String baseWebUrl = tapConfig.tapBillboardConfig.serverUrl + "/webapp/";
        if (!baseWebUrl.endsWith("/")) {
            baseWebUrl += "/";
        }
        baseWebUrl += tapConfig.clientId;

        // TreeMap keeps the keys sorted, so business comes before track in the map handed to
        // buildUrl.
        Map<String, String> queries = new TreeMap<>();
        queries.put("business", generateBusinessParams());
        queries.put("track", generateTrackParams());

        return HttpUtil.buildUrl(baseWebUrl, queries);
    }

    private void openPanelReal(Activity activity, Callback<Void> callback, String closeImg) {
        // When a panel is already attached, this returns without calling the callback at all.
        if (billboardDialogFragment != null && !billboardDialogFragment.isDetached()) {
            return;
        }
        billboardDialogFragment = TapBillboardDialogFragment.newInstance(
                generateTargetUrl(),
                closeImg,
                tapConfig.clientId);
        billboardDialogFragment.setWebCallback(new TapBillboardDialogFragment.WebCallback() {
            @Override
            public void onDismiss(boolean allRead) {
                // Cleared first so a later openPanel can show a new panel.
                billboardDialogFragment = null;
                if (allRead && cachedBadgeInfo != null) {
                    cachedBadgeInfo.showRedDot = 0;
                }
                if (allRead) {
                    // Records the read with value 1. Its result and any error are ignored.
                    badgeModel.submitReadingRecord(
                            tapConfig.clientId,
                            GUIDHelper.INSTANCE.getUID(),
                            1,
                            tapConfig.clientToken
                    )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                }
                            });
                }
                // Runs on every dismiss, whether or not the content was read.
                trackCloseEvent(activity);
            }

            @Override
            public void onCustomUrlClick(String url) {
                for (CustomLinkListener listener : listenerSet) {
                    listener.onCustomUrlClick(url);
                }
            }
        });
        // Uses the platform android.app FragmentManager. Success is reported as soon as the show
        // is requested, not once the page loads.
        billboardDialogFragment.show(activity.getFragmentManager(), "TapBillboardDialogFragment");
        callback.onSuccess(null);
    }


    @Override
    public void openPanel(final Activity activity, final Callback<Void> callback) {
        if (!initialized) {
            callback.onError(new TapBillboardException(new IllegalStateException("TapBillboard not initialized")));
            return;
        }
        // Badge details come first only to supply the close-button image. A cache hit avoids a
        // network call.
        getBadgeDetails()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<BadgeDetails>() {
                            @Override
                            public void call(BadgeDetails badgeDetails) {
                                openPanelReal(activity, callback, badgeDetails.closeButtonImg);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Only a ServerException with status >= 400 is reported as an
                                // error. Any other failure still opens the panel with an empty
                                // close image: a 404 calls onError, while a timeout opens the
                                // panel.
                                if (throwable instanceof ServerException) {
                                    ServerException serverException = (ServerException) throwable;
                                    if (serverException.statusCode >= 400) {
                                        callback.onError(new TapBillboardException(throwable));
                                        return;
                                    }
                                }
                                openPanelReal(activity, callback, "");
                            }
                        }
                );
    }

    @Override
    public void registerCustomLinkListener(CustomLinkListener listener) {
        if (listenerSet.contains(listener)) {
            return;
        }
        listenerSet.add(listener);
    }

    @Override
    public void unRegisterCustomLinkListener(CustomLinkListener listener) {
        // Removing a listener that was never registered does nothing.
        listenerSet.remove(listener);
    }

    /**
     * Unlike the param builders, nothing is skipped here: a null value such as LANG is appended as
     * the text "null", and no encoding is applied.
     */
    private String getXUA() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("V", "1");
        // PN is chosen by the raw regionType == 0 test, like the billboard host.
        if(tapConfig.regionType==0) headerMap.put("PN", "tdsBillboard");
        else headerMap.put("PN", "tdsBillboardIntl");
        headerMap.put("LANG", LocalizeManager.getPreferredLanguageString());
        headerMap.put("UID", GUIDHelper.INSTANCE.getUID());
        headerMap.put("PLT", "Android");
        headerMap.put("DEB", Build.MANUFACTURER);
        headerMap.put("DEM", Build.MODEL);
        headerMap.put("OSV", Build.VERSION.RELEASE);
        headerMap.put("SDKVC", "31600001");
        headerMap.put("CID", tapConfig.clientId);

        StringBuilder xuaStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            if (xuaStringBuilder.length() != 0) {
                xuaStringBuilder.append("&");
            }
            xuaStringBuilder.append(entry.getKey());
            xuaStringBuilder.append("=");
            xuaStringBuilder.append(entry.getValue());
        }

        return xuaStringBuilder.toString();
    }

    private void trackCloseEvent(Activity activity) {
        if(!initialized) return;
        // Skips tracking if the activity is no longer alive, since the orientation below is read
        // from its resources.
        if(ActivityUtils.isActivityNotAlive(activity)) return;
        TdsApiClient trackClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        String url = "/logstores/web_tds_logs/track";

        Map<String, String> queries = new HashMap<>();
        queries.put("APIVersion", "0.6.0");
        queries.put("XUA", getXUA());
        queries.put("client_id", tapConfig.clientId);
        queries.put("os", "Android");
        queries.put("sv", Build.VERSION.RELEASE);
        queries.put("dv", DeviceUtils.getManufacturer());
        queries.put("md", DeviceUtils.getModel());
        // time is epoch milliseconds, and t_log_id is a fresh random UUID for each event.
        queries.put("time", String.valueOf(System.currentTimeMillis()));
        queries.put("t_log_id", UUID.randomUUID().toString());
        queries.put("sdk_vc", "31600001");
        // Portrait is reported as "1"; every other value, including undefined, as "2".
        queries.put("orientation", activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
        queries.put("template", tapConfig.tapBillboardConfig.template);
        // area uses RegionUtil's mapping, the same one that picked the tracking host.
        queries.put("area", RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn" : "intl");
        queries.put("action", "click");
        queries.put("type", "close");

        Map<String, String> headers = new HashMap<>();
        // Sent as a GET with no extra headers. The response and any error are ignored.
        trackClient.getAsync(url, queries, headers).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
}
