// Stand-in for the maker's HTTP client library (com.mirovio.neptune.common.http): called members only.
package com.mirovio.neptune.common.http;

public enum AuthorizationMethod {
    BASIC
}
