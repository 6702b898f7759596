package com.zenbevio.httplib;

import java.io.File;
import java.io.InputStream;

/**
 * The holder's settings before setProperties: no certificate, the JVM's temporary directory, no
 * cookie manager.
 */
public class HttpRequestProcessorPropertiesDummy implements IHttpRequestProcessorProperties {
    @Override
    public InputStream getCertFile() {
        return null;
    }

    @Override
    public File getOutputDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    @Override
    public boolean isCookieManagerAvail() {
        return false;
    }
}
