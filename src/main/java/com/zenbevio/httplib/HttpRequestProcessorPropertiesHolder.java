/*
 * Process-wide static slot for the properties object. It starts as a
 * HttpRequestProcessorPropertiesDummy, so getProperties returns a non-null value until
 * setProperties stores something else. setProperties accepts any value, including null, and uses
 * no synchronization.
 */
package com.zenbevio.httplib;

public class HttpRequestProcessorPropertiesHolder {
    private static final String TAG = "HttpRequestProcessorPropertiesHolder";

    private static IHttpRequestProcessorProperties mProperties = new HttpRequestProcessorPropertiesDummy();

    private HttpRequestProcessorPropertiesHolder() {}

    public static IHttpRequestProcessorProperties getProperties() {
        return mProperties;
    }

    public static void setProperties(IHttpRequestProcessorProperties properties)
    {
        mProperties = properties;
    }
}
