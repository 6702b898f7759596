/*
 * Wraps a native services object whose destructor is not public, so delete throws while this
 * wrapper owns the object. The static Initialize passes each wrapper's native pointer (0 for null)
 * together with the Java object itself.
 */
package com.zenbevio.httplib.jni;

public class Services {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	protected Services(long h, boolean memory_owner) {
		swigCMemOwn = memory_owner;
		swigCPtr = h;
	}
	
	protected static long getCPtr(Services obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				// Ownership is cleared before the throw, so a second delete just sets the pointer
				// to 0.
				throw new UnsupportedOperationException("C++ destructor does not have public access");
			}
			swigCPtr = 0;
		}
	}
	
	public static void Initialize(IHttpUrl pHttpUrl, IHttpRequestProcessor pHttpRequestProcessor) {
		directorJNI.Services_Initialize(IHttpUrl.getCPtr(pHttpUrl), pHttpUrl, IHttpRequestProcessor.getCPtr(pHttpRequestProcessor), pHttpRequestProcessor);
	}
	
	public Services() {
		this(directorJNI.new_Services(), true);
	}
}
