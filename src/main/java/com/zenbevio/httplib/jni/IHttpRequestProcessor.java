/*
 * Java side of a SWIG director for a native request processor. Each instance holds a native object
 * by pointer, and native virtual calls come back to Java, where a subclass can override the five
 * request methods. Construction allocates and connects the native peer. Native memory is freed
 * only while swigCMemOwn is true.
 */
package com.zenbevio.httplib.jni;

public class IHttpRequestProcessor {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	protected IHttpRequestProcessor(long h, boolean memory_owner) {
		swigCMemOwn = memory_owner;
		swigCPtr = h;
	}
	
	protected static long getCPtr(IHttpRequestProcessor obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	@SuppressWarnings("deprecation")
    protected void finalize() {
		delete();
	}
	
	/**
	 * Synchronized and idempotent. The pointer is cleared even when the object is not owned, and
	 * ownership is dropped before the native delete, so a repeated call cannot free the same
	 * memory twice.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				directorJNI.delete_IHttpRequestProcessor(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	/**
	 * Drops ownership first, so delete only forgets the pointer and leaves the native object
	 * alive.
	 */
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, false);
	}
	
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		directorJNI.IHttpRequestProcessor_change_ownership(this, swigCPtr, true);
	}
	
	public IHttpRequestProcessor() {
		this(directorJNI.new_IHttpRequestProcessor(), true);
		// Connects the new native object to this Java instance, so its virtual calls reach this
		// object's methods, including subclass overrides.
		directorJNI.IHttpRequestProcessor_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
	public int makeHeaderContainer() {
		// An exact IHttpRequestProcessor uses normal native dispatch. A subclass calls the
		// explicit base implementation instead, because normal dispatch would route straight back
		// to the Java override.
		return (getClass() == IHttpRequestProcessor.class) ? directorJNI.IHttpRequestProcessor_makeHeaderContainer(swigCPtr, this) : directorJNI.IHttpRequestProcessor_makeHeaderContainerSwigExplicitIHttpRequestProcessor(swigCPtr, this);
	}
	
	public boolean setHeader(int id, byte[] key, byte[] value) {
		return (getClass() == IHttpRequestProcessor.class) ? directorJNI.IHttpRequestProcessor_setHeader(swigCPtr, this, id, key, value) : directorJNI.IHttpRequestProcessor_setHeaderSwigExplicitIHttpRequestProcessor(swigCPtr, this, id, key, value);
	}
	
	public int process(int id, byte[] url, byte[] paramsList, int requestType, byte[] body, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] responseCode, byte[][] contentType, byte[][] content) {
		return (getClass() == IHttpRequestProcessor.class) ? directorJNI.IHttpRequestProcessor_process(swigCPtr, this, id, url, paramsList, requestType, body, httpProxyServer, httpProxyPort, userAgent, headerContainerId, responseCode, contentType, content) : directorJNI.IHttpRequestProcessor_processSwigExplicitIHttpRequestProcessor(swigCPtr, this, id, url, paramsList, requestType, body, httpProxyServer, httpProxyPort, userAgent, headerContainerId, responseCode, contentType, content);
	}
	
	public boolean cancel(int id) {
		return (getClass() == IHttpRequestProcessor.class) ? directorJNI.IHttpRequestProcessor_cancel(swigCPtr, this, id) : directorJNI.IHttpRequestProcessor_cancelSwigExplicitIHttpRequestProcessor(swigCPtr, this, id);
	}
	
	public boolean reuse(int id) {
		return (getClass() == IHttpRequestProcessor.class) ? directorJNI.IHttpRequestProcessor_reuse(swigCPtr, this, id) : directorJNI.IHttpRequestProcessor_reuseSwigExplicitIHttpRequestProcessor(swigCPtr, this, id);
	}
}
