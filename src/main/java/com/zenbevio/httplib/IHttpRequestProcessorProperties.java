package com.zenbevio.httplib;

import java.io.File;
import java.io.InputStream;

/**
 * Process-wide settings that HttpRequestProcessor reads through HttpRequestProcessorPropertiesHolder.
 */
public interface IHttpRequestProcessorProperties {
    /** The CA certificate to trust instead of the system store, or null for platform defaults. */
    InputStream getCertFile();

    File getOutputDir();

    boolean isCookieManagerAvail();
}
