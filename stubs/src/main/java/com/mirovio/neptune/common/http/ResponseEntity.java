// Stand-in for the maker's HTTP client library (com.mirovio.neptune.common.http): called members only.
package com.mirovio.neptune.common.http;

public class ResponseEntity {
    private final int statusCode;
    private final String body;

    public ResponseEntity(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
