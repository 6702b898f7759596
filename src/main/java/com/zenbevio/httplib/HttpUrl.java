package com.zenbevio.httplib;

import android.net.Uri;

/**
 * Percent-encoding of UTF-8 text for URLs, and its inverse.
 */
public final class HttpUrl {
    private static final HttpUrl sInstance = new HttpUrl();

    private HttpUrl() {}

    public static HttpUrl getInstance() {
        return sInstance;
    }

    public String urlEncode(final String text) {
        return Uri.encode(text);
    }

    public String urlDecode(final String text) {
        return Uri.decode(text);
    }
}
