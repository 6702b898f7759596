package com.zenbevio.httplib;

import java.util.HashMap;

/**
 * One request from native code, as HttpRequestProcessorAdapter.process fills it and
 * HttpRequestProcessor reads it. Timeouts are in milliseconds.
 */
public class HttpRequest {
    public String mUrl;
    public String mParamsList;
    public int mRequestType;
    public String mBody;
    public String mHttpProxyServer;
    public int mHttpProxyPort;
    public String mUserAgent;
    public HashMap<String, String> mHeaders;
    public int mConnectionTimeout = 30000;
    public int mReadTimeout = 30000;
}
