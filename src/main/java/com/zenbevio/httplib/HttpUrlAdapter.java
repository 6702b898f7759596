/*
 * Singleton that lets native code reach URL encoding. It subclasses the IHttpUrl director, so its
 * overrides receive byte arrays. It turns them into Strings, hands them to the HttpUrl singleton,
 * and converts the result back to bytes. The inherited constructor allocates and connects the
 * native peer when the class loads.
 */
package com.zenbevio.httplib;

import com.zenbevio.httplib.jni.IHttpUrl;

public final class HttpUrlAdapter extends IHttpUrl {
    private static final HttpUrlAdapter ourInstance = new HttpUrlAdapter();

    public static HttpUrlAdapter getInstance() {
        return ourInstance;
    }

    private HttpUrlAdapter() {}

    @Override
    public byte[] urlEncode(final byte[] url) {
        return HttpUrl.getInstance().urlEncode(new String(url)).getBytes();
    }

    @Override
    public byte[] urlDecode(final byte[] url) {
        return HttpUrl.getInstance().urlDecode(new String(url)).getBytes();
    }
}
