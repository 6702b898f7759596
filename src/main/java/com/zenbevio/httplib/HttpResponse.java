/*
 * Immutable result of one HTTP request: either a failure code on its own, or a response code with
 * the body bytes and an optional content type.
 */
package com.zenbevio.httplib;

public class HttpResponse {
    public final int mErrorCode;
    public final int mResponseCode;

    public final String mContentType;
    public final byte[] mContent;

    private static int getErrorFromResponseCode(final int responseCode) {
        return 0;
    }

    /**
     * Failure form: the response code is 0 and both the content type and the content are null, so
     * callers should check mErrorCode before reading them.
     */
    public HttpResponse(final int error) {
        mErrorCode    = error;
        mResponseCode = 0;
        mContentType  = null;
        mContent      = null;
    }

    public HttpResponse(final int responseCode, final byte[] content) {
        mErrorCode    = getErrorFromResponseCode(responseCode);
        mResponseCode = responseCode;
        mContentType  = null;
        mContent      = content;
    }

    public HttpResponse(final int responseCode, final String contentType, final byte[] content) {
        mErrorCode    = getErrorFromResponseCode(responseCode);
        mResponseCode = responseCode;
        mContentType  = contentType;
        mContent      = content;
    }

    /**
     * Returns the content type as bytes in the platform default charset. When no type was given,
     * as with the two-argument constructor, it returns an empty array instead of null.
     */
    public byte[] getContentType() {
        if(Utils.isEmpty(mContentType)) {
            return new byte[0];
        }

        return mContentType.getBytes();
    }
}
