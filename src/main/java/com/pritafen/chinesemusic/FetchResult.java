/*
 * Holds what Fetcher read from one URL: its response headers, keyed by lower-case name with only
 * the first value of each, and the opening bytes of the body.
 */
package com.pritafen.chinesemusic;

import java.util.Map;

/**
 * What a Fetcher read: the headers (names in lower case) and the start of the body.
 */
public class FetchResult {

    public final Map<String, String> headers;
    public final byte[] body;

    public FetchResult(Map<String, String> headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }
}
