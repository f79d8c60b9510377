package com.tapsdk.billboard.model;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Talks to the billboard server through the client registered as "TapBillboardSDK". */
public class BadgeModel {

    public Observable<BadgeDetails> queryBadgeDetailsAsync(String clientId, String uid,
                                                           Set<Pair<String, String>> dimensionSet,
                                                           String template, String clientToken) {
        Map<String, String> queries = new HashMap<>();
        queries.put("client_id", clientId);
        queries.put("uid", uid);
        queries.put("template", template);
        JSONArray dimensions = new JSONArray();
        try {
            for (Pair<String, String> pair : dimensionSet) {
                dimensions.put(new JSONObject().put(pair.first, pair.second));
            }
        } catch (JSONException e) {
            return Observable.error(e);
        }
        queries.put("dimension_list", dimensions.toString());
        return apiClient().getAsync("/badge", queries, tokenHeader(clientToken))
                .map(new Func1<String, BadgeDetails>() {
                    @Override
                    public BadgeDetails call(String body) {
                        try {
                            JSONObject json = new JSONObject(body);
                            BadgeDetails badgeDetails = new BadgeDetails();
                            badgeDetails.showRedDot = json.getInt("show_red_dot");
                            badgeDetails.closeButtonImg = json.optString("close_button_img");
                            return badgeDetails;
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
    }

    public Observable<String> submitReadingRecord(String clientId, String uid, int read, String clientToken) {
        Map<String, String> queries = new HashMap<>();
        queries.put("client_id", clientId);
        queries.put("uid", uid);
        queries.put("read", String.valueOf(read));
        return apiClient().postAsync("/reading-record", queries, tokenHeader(clientToken));
    }

    private TdsApiClient apiClient() {
        return Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
    }

    private Map<String, String> tokenHeader(String clientToken) {
        return Collections.singletonMap("X-Client-Token", clientToken);
    }
}
