// Stand-in for the maker's HTTP client library (com.mirovio.neptune.common.http): called members only.
package com.mirovio.neptune.common.http;

/**
 * ACCEPT_ALL trusts any server certificate and host name; without a mode the JVM's trust store applies.
 */
public enum SSLMode {
    ACCEPT_ALL
}
