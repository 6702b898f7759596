/*
 * Wraps one request for an executor. call() runs it on the executor's thread through
 * process_via_future, and the Future yields the HttpResponse. Any exception thrown comes back
 * wrapped in an ExecutionException from Future.get.
 */
package com.zenbevio.httplib;

import java.util.concurrent.Callable;

public class HttpResponseCallable implements Callable<HttpResponse> {

    private HttpRequestProcessor mProcessor;
    private HttpRequest          mRequest;

    public HttpResponseCallable(final HttpRequestProcessor processor, final HttpRequest request) {
        mProcessor = processor;
        mRequest   = request;
    }

    @Override
    public HttpResponse call() throws Exception {
        return mProcessor.process_via_future(mRequest);
    }
}
