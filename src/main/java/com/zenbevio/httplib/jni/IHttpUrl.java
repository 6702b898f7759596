/*
 * The same SWIG director wrapper pattern, applied to a native URL encoder. The constructor
 * allocates and connects a native peer, and ownership and deletion work through swigCPtr and
 * swigCMemOwn. urlEncode and urlDecode pass byte arrays through native dispatch, or through the
 * explicit base version for subclasses such as HttpUrlAdapter.
 */
package com.zenbevio.httplib.jni;

public class IHttpUrl {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	protected IHttpUrl(long h, boolean memory_owner) {
		swigCMemOwn = memory_owner;
		swigCPtr = h;
	}
	
	protected static long getCPtr(IHttpUrl obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	@SuppressWarnings("deprecation")
    protected void finalize() {
		delete();
	}
	
	/**
	 * Clears the pointer even when the object is not owned, but frees native memory only while it
	 * is owned.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				directorJNI.delete_IHttpUrl(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		directorJNI.IHttpUrl_change_ownership(this, swigCPtr, false);
	}
	
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		directorJNI.IHttpUrl_change_ownership(this, swigCPtr, true);
	}
	
	public IHttpUrl() {
		this(directorJNI.new_IHttpUrl(), true);
		directorJNI.IHttpUrl_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
	public byte[] urlEncode(byte[] url) {
		return (getClass() == IHttpUrl.class) ? directorJNI.IHttpUrl_urlEncode(swigCPtr, this, url) : directorJNI.IHttpUrl_urlEncodeSwigExplicitIHttpUrl(swigCPtr, this, url);
	}
	
	public byte[] urlDecode(byte[] url) {
		return (getClass() == IHttpUrl.class) ? directorJNI.IHttpUrl_urlDecode(swigCPtr, this, url) : directorJNI.IHttpUrl_urlDecodeSwigExplicitIHttpUrl(swigCPtr, this, url);
	}
}
