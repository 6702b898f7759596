/*
 * Bridges native callers to HttpRequestProcessor by decoding byte arrays into an HttpRequest and
 * returning results through one-element holder arrays. Headers take three steps:
 * makeHeaderContainer returns an id, setHeader fills that container, and process takes the
 * container by id and removes it, so each container serves exactly one request. cancel and reuse
 * forward the request id unchanged and always report true.
 */
package com.zenbevio.httplib;

import android.util.Log;

import com.zenbevio.httplib.jni.IHttpRequestProcessor;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpRequestProcessorAdapter extends IHttpRequestProcessor {
    private static final String TAG = "HttpRequestProcessorAdapter";

    private static final HttpRequestProcessorAdapter sInstance = new HttpRequestProcessorAdapter();

    /**
     * Ids start at 1 and increase once per container; makeHeaderContainer is synchronized, so
     * native threads calling it at once get different ids.
     */
    private int mNextHeaderContainerId = 1;
    /**
     * Concurrent map so setHeader and process, which are not synchronized, can look up and remove
     * containers while makeHeaderContainer adds new ones.
     */
    private ConcurrentHashMap<Integer, HashMap<String, String>> mHeaderContainers = new ConcurrentHashMap<Integer, HashMap<String, String>>();

    private HttpRequestProcessorAdapter(){
    }

    public static HttpRequestProcessorAdapter getInstance() {
        return sInstance;
    }
    @Override
    public synchronized int makeHeaderContainer() {
        int id = mNextHeaderContainerId++;
        mHeaderContainers.put(id, new HashMap<String, String>());
        return id;
    }

    @Override
    public boolean setHeader(int headerContainerId, byte[] headerName, byte[] headerValue) {
        if (mHeaderContainers.containsKey(headerContainerId)) {
            mHeaderContainers.get(headerContainerId).put(new String(headerName), new String(headerValue));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int process(int id, byte[] url, byte[] paramsList, int requestType, byte[] body, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] responseCodeHolder, byte[][] contentTypeHolder, byte[][] contentHolder) {
        HttpRequest request = new HttpRequest();
        request.mUrl = new String(url);
        request.mParamsList = new String(paramsList);
        request.mRequestType = requestType;
        request.mBody = new String(body);
        request.mHttpProxyServer = new String(httpProxyServer);
        request.mHttpProxyPort = httpProxyPort;
        request.mUserAgent = new String(userAgent);
        // An unknown or already used container id is not an error; the request just goes out with
        // no caller headers.
        if (mHeaderContainers.containsKey(headerContainerId)) {
            request.mHeaders = mHeaderContainers.get(headerContainerId);
            mHeaderContainers.remove(headerContainerId);
        } else {
            Log.i(TAG, "Sending an empty HTTP header map");
            request.mHeaders = new HashMap<String, String>();
        }
        HttpResponse response = HttpRequestProcessor.getInstance().process(id, request);
        // Response code, content type and content are handed back through the holder arrays, and
        // the return value is the error code.
        responseCodeHolder[0] = response.mResponseCode;
        contentTypeHolder[0] = response.getContentType();
        contentHolder[0] = response.mContent;
        return response.mErrorCode;
    }

    @Override
    public boolean cancel(int id) {
        HttpRequestProcessor.getInstance().cancel(id);
        return true;
    }

    @Override
    public boolean reuse(int id) {
        HttpRequestProcessor.getInstance().reuse(id);
        return true;
    }
}
