package com.tds.common.net;

import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/** Stand-in for the common library's API client: requests under one base URL, run on subscription. */
public class TdsApiClient {
    private final String baseUrl;
    private final TdsHttp.Client client;

    private TdsApiClient(Builder builder) {
        baseUrl = builder.baseUrl;
        client = builder.client;
    }

    public Observable<String> getAsync(String path, Map<String, String> queries, Map<String, String> headers) {
        return request("GET", path, queries, headers);
    }

    public Observable<String> postAsync(String path, Map<String, String> queries, Map<String, String> headers) {
        return request("POST", path, queries, headers);
    }

    private Observable<String> request(String method, String path, Map<String, String> queries,
                                       Map<String, String> headers) {
        return Observable.just(HttpUtil.buildUrl(baseUrl + path, queries)).map(url -> {
            try {
                return client.execute(method, url, headers);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(this);
        }
    }
}
