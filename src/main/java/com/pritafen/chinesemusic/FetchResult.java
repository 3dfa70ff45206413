package com.pritafen.chinesemusic;

import java.util.Map;

/**
 * What a Fetcher read: the HTTP status, the headers (names in lower case) and the start of the
 * body.
 */
public class FetchResult {

    public final int status;
    public final Map<String, String> headers;
    public final byte[] body;

    public FetchResult(int status, Map<String, String> headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }
}
