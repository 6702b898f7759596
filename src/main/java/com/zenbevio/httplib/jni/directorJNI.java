/*
 * Declares the JNI entry points behind the wrappers and hosts the callbacks that native code uses
 * to reach Java. Wrappers call the native methods with their raw pointer and, for director
 * classes, with themselves. Native virtual calls come back through the static SwigDirector_
 * methods, so subclass overrides run. The static initializer calls swig_module_init when the class
 * loads, so the native library must already be loaded, or that call fails with
 * UnsatisfiedLinkError.
 */
package com.zenbevio.httplib.jni;

public class directorJNI {
	/**
	 * Methods that take a pointer receive the native address as a long. The new_ methods return a
	 * fresh address, which the wrapper stores as swigCPtr.
	 */
	public static final native void delete_IHttpRequestProcessor(long jarg1);
	public static final native long new_IHttpRequestProcessor();
	/**
	 * Changes whether native code treats the Java object as owned; swigReleaseOwnership and
	 * swigTakeOwnership use it.
	 */
	public static final native void IHttpRequestProcessor_change_ownership(IHttpRequestProcessor self, long jself, boolean jself_flag);
	public static final native void IHttpRequestProcessor_director_connect(IHttpRequestProcessor self, long jself, boolean jself_flag, boolean swig_mem_own);
	/**
	 * Each method comes in a pair. The plain form dispatches virtually, and the SwigExplicit form
	 * runs the native base implementation. The wrapper's getClass check picks which one is called.
	 */
	public static final native int IHttpRequestProcessor_makeHeaderContainer(long jarg1, IHttpRequestProcessor jarg1_);
	public static final native int IHttpRequestProcessor_makeHeaderContainerSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_);
	public static final native boolean IHttpRequestProcessor_setHeader(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg2_, byte[] jarg3);
	public static final native boolean IHttpRequestProcessor_setHeaderSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg2_, byte[] jarg3);
	/**
	 * jarg10 to jarg12 are the response code, content type and content arrays of
	 * IHttpRequestProcessor.process, in that order.
	 */
	public static final native int IHttpRequestProcessor_process(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg2_, byte[] jarg3, int jarg4, byte[] jarg5, byte[] jarg6, int jarg7, byte[] jarg8, int jarg9, int[] jarg10, byte[][] jarg11, byte[][] jarg12);
	public static final native int IHttpRequestProcessor_processSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2, byte[] jarg2_, byte[] jarg3, int jarg4, byte[] jarg5, byte[] jarg6, int jarg7, byte[] jarg8, int jarg9, int[] jarg10, byte[][] jarg11, byte[][] jarg12);
	public static final native boolean IHttpRequestProcessor_cancel(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
	public static final native boolean IHttpRequestProcessor_cancelSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
	public static final native boolean IHttpRequestProcessor_reuse(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
	public static final native boolean IHttpRequestProcessor_reuseSwigExplicitIHttpRequestProcessor(long jarg1, IHttpRequestProcessor jarg1_, int jarg2);
	public static final native void delete_IHttpUrl(long jarg1);
	public static final native long new_IHttpUrl();
	public static final native void IHttpUrl_change_ownership(IHttpUrl self, long jself, boolean jself_flag);
	public static final native void IHttpUrl_director_connect(IHttpUrl self, long jself, boolean jself_flag, boolean swig_mem_own);
	public static final native byte[] IHttpUrl_urlEncode(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
	public static final native byte[] IHttpUrl_urlEncodeSwigExplicitIHttpUrl(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
	public static final native byte[] IHttpUrl_urlDecode(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
	public static final native byte[] IHttpUrl_urlDecodeSwigExplicitIHttpUrl(long jarg1, IHttpUrl jarg1_, byte[] jarg2);
	public static final native void Services_Initialize(long jarg1, IHttpUrl jarg1_, long jarg2, IHttpRequestProcessor jarg2_);
	public static final native long new_Services();
	public static final native void report_absent_initialization();
	/**
	 * Callback targets invoked by native code. Each one forwards to the Java object's method, so
	 * whichever override the object's class defines is the one that runs.
	 */
	public static byte[] SwigDirector_IHttpUrl_urlEncode(IHttpUrl self, byte[] url) {
		return self.urlEncode(url);
	}
	
	public static byte[] SwigDirector_IHttpUrl_urlDecode(IHttpUrl self, byte[] url) {
		return self.urlDecode(url);
	}
	
	public static int SwigDirector_IHttpRequestProcessor_makeHeaderContainer(IHttpRequestProcessor self) {
		return self.makeHeaderContainer();
	}
	
	public static boolean SwigDirector_IHttpRequestProcessor_setHeader(IHttpRequestProcessor self, int headerContainerId, byte[] fieldName, byte[] fieldValue) {
		return self.setHeader(headerContainerId, fieldName, fieldValue);
	}
	
	/**
	 * The parameter names differ from IHttpRequestProcessor.process: reflectedUrlParams, method,
	 * data and httpError map to paramsList, requestType, body and responseCode. The order is the
	 * same, so the values pass through unchanged.
	 */
	public static int SwigDirector_IHttpRequestProcessor_process(IHttpRequestProcessor self, int id, byte[] url, byte[] reflectedUrlParams, int method, byte[] data, byte[] httpProxyServer, int httpProxyPort, byte[] userAgent, int headerContainerId, int[] httpError, byte[][] contentType, byte[][] content) {
		return self.process(id, url, reflectedUrlParams, method, data, httpProxyServer, httpProxyPort, userAgent, headerContainerId, httpError, contentType, content);
	}
	
	public static boolean SwigDirector_IHttpRequestProcessor_cancel(IHttpRequestProcessor self, int id) {
		return self.cancel(id);
	}
	
	public static boolean SwigDirector_IHttpRequestProcessor_reuse(IHttpRequestProcessor self, int id) {
		return self.reuse(id);
	}
	
	private final static native void swig_module_init();
	static {
		swig_module_init();
	}
}
