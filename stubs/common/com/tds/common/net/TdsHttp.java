package com.tds.common.net;

import com.tds.common.net.exception.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the common library's HTTP client, over the JDK's HttpURLConnection. */
public class TdsHttp {
    public static Client.Builder newClientBuilder() {
        return new Client.Builder();
    }

    public static class Client {
        /** Returns the answer's body; an answer of 400 or more throws ServerException. */
        public String execute(String method, String url, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new ServerException(code, body);
            }
            return body;
        }

        public static class Builder {
            public Client build() {
                return new Client();
            }
        }
    }
}
