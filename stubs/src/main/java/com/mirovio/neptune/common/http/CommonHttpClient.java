// Stand-in for the maker's HTTP client library (com.mirovio.neptune.common.http): called members only,
// written on the JDK's HttpURLConnection.
package com.mirovio.neptune.common.http;

import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one request per call. A URL starting with "/" is resolved against the system property
 * common.http.base.url (default https://app:8443). A request that cannot be sent or answered
 * gives status 503 with the error text as body.
 */
public class CommonHttpClient {
    public static final String BASE_URL_PROPERTY = "common.http.base.url";
    private static final String DEFAULT_BASE_URL = "https://app:8443";

    private final SSLMode sslMode;
    private final int connectionRequestTimeOut;
    private final int connectionTimeOut;

    private CommonHttpClient(CommonHttpClientBuilder builder) {
        this.sslMode = builder.sslMode;
        this.connectionRequestTimeOut = builder.connectionRequestTimeOut;
        this.connectionTimeOut = builder.connectionTimeOut;
    }

    public ResponseEntity sendHttpRequest(String url, String body, HttpMethod method, Map<String, String> headers) {
        try {
            String target = url.startsWith("/") ? System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + url : url;
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            if (sslMode == SSLMode.ACCEPT_ALL && conn instanceof HttpsURLConnection) {
                acceptAll((HttpsURLConnection) conn);
            }
            conn.setConnectTimeout(connectionTimeOut);
            conn.setReadTimeout(connectionRequestTimeOut);
            conn.setRequestMethod(method.name());
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            conn.disconnect();
            return new ResponseEntity(status, answer);
        } catch (IOException | GeneralSecurityException e) {
            return new ResponseEntity(503, e.toString());
        }
    }

    private static void acceptAll(HttpsURLConnection conn) throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustAll}, null);
        conn.setSSLSocketFactory(context.getSocketFactory());
        conn.setHostnameVerifier((host, session) -> true);
    }

    public static class CommonHttpClientBuilder {
        private SSLMode sslMode;
        private int connectionRequestTimeOut;
        private int connectionTimeOut;

        /**
         * The callers send their own Authorization header, so BASIC without credentials adds none.
         */
        public CommonHttpClientBuilder authorizationMethod(AuthorizationMethod authorizationMethod) {
            return this;
        }

        public CommonHttpClientBuilder sslMode(SSLMode sslMode) {
            this.sslMode = sslMode;
            return this;
        }

        /**
         * Milliseconds to wait for the answer once connected.
         */
        public CommonHttpClientBuilder connectionRequestTimeOut(int connectionRequestTimeOut) {
            this.connectionRequestTimeOut = connectionRequestTimeOut;
            return this;
        }

        public CommonHttpClientBuilder connectionTimeOut(int connectionTimeOut) {
            this.connectionTimeOut = connectionTimeOut;
            return this;
        }

        public CommonHttpClient build() {
            return new CommonHttpClient(this);
        }
    }
}
