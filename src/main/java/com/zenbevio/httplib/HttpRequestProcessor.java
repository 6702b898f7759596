/*
 * Runs HTTP requests for callers identified by an integer id and turns connection, SSL, timeout
 * and I/O failures into numeric codes inside an HttpResponse instead of throwing them. process
 * hands the request, wrapped in an HttpResponseCallable built with this shared instance, to a
 * cached thread pool and blocks on the future. process_via_future builds the connection: the proxy
 * from getProxy, timeouts and user agent, and for HTTPS an optional custom trust context from
 * getSslContext. downloadData then sends the method and body and reads at most MAX_DATA_SIZE
 * bytes. The maps mFutures and mCancelled are guarded by this object's lock, so cancel can stop
 * every in-flight request of an id, and that id keeps getting 5001 until reuse clears it.
 */
package com.zenbevio.httplib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class HttpRequestProcessor {
    private static final String TAG = "HttpRequestProcessor";
    /**
     * Used as the body of every 4xx/5xx response, so callers get an empty array rather than null
     * for the content.
     */
    private static final byte[] EMPTY_CONTENT = "".getBytes();
    /**
     * 1 MiB (1048576 bytes); getContent checks it against both the declared Content-Length and the
     * bytes actually copied.
     */
    public static final int MAX_DATA_SIZE = 1024 * 1024;
    public static final int MAX_UPLOAD_FILE_SIZE = MAX_DATA_SIZE;

    private static final HttpRequestProcessor sInstance = new HttpRequestProcessor();
    /**
     * getProxy picks a SOCKS proxy only when the proxy URI's scheme is one of these; any other
     * scheme gives an HTTP proxy.
     */
    private static final String[] mSocksProxyServerSchemes = { "socks4", "socks4a", "socks5", "socks5h" };

    /**
     * Filled lazily by getSslContext; it stays null while no certificate is configured or building
     * the context failed, and resetSslContext clears it.
     */
    private SSLContext mSslContext = null;

    /**
     * Static cached pool, so each concurrent request gets its own thread and the singleton shares
     * one pool.
     */
    private static ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Per id, the futures currently running for process; cancel walks this set.
     */
    private final Map<Integer, Set<Future<HttpResponse>>> mFutures = new HashMap<Integer, Set<Future<HttpResponse>>>();
    /**
     * Per id, whether cancel was called and reuse has not yet cleared it.
     */
    private final Map<Integer, Boolean> mCancelled = new HashMap<Integer, Boolean>();

    private static void setupCookieManager() {
        CookieHandler.setDefault( new CookieManager() );
    }
    
    /**
     * Installs a fresh CookieManager as the process-wide default CookieHandler, so cookies are
     * shared by every HttpURLConnection in the app, not only by this class.
     */
    private HttpRequestProcessor() {
        if ( HttpRequestProcessorPropertiesHolder.getProperties().isCookieManagerAvail() ) {
            setupCookieManager();
        }
    }

    public static HttpRequestProcessor getInstance() {
        return sInstance;
    }

    /**
     * The host comes from the proxy URI but the port always comes from mHttpProxyPort, so a port
     * written inside mHttpProxyServer is ignored. An empty server string means a direct
     * connection.
     */
    Proxy getProxy(HttpRequest request) {
        Proxy proxy = Proxy.NO_PROXY;
        if ( !Utils.isEmpty(request.mHttpProxyServer) ) { // HTTP proxy server is provided
            try {
                URI httpProxyServerUri = new URI( request.mHttpProxyServer );
                if ( Utils.isEmpty(httpProxyServerUri.getScheme()) ) {
                    // the URI does not contain scheme - parse it again
                    httpProxyServerUri = new URI( "http://" + request.mHttpProxyServer );
                }
                // compose socket address based on the HTTP proxy server URI
                InetSocketAddress address = new InetSocketAddress( httpProxyServerUri.getHost(), request.mHttpProxyPort );
                String scheme = httpProxyServerUri.getScheme();
                if ( Arrays.asList( mSocksProxyServerSchemes ).contains( scheme ) ) {
                    // SOCKS proxy
                    proxy = new Proxy( Proxy.Type.SOCKS, address );
                } else {
                    // any other HTTP proxy
                    proxy = new Proxy( Proxy.Type.HTTP, address );
                }
            } catch ( URISyntaxException ex ) {
                // proxy is still NO_PROXY here, so a malformed proxy string silently falls back to
                // a direct connection.
                Log.e( TAG, "Exception occurred: " + ex.getMessage() );
            }
        }
        return proxy;
    }

    /**
     * Returns null, after disconnecting, when the body is too large; the caller maps that null to
     * 10005.
     */
    private byte[] getContent(HttpURLConnection connection) throws IOException {
        InputStream in = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            in = connection.getInputStream();
            bis = new BufferedInputStream( in );
            baos = new ByteArrayOutputStream();
            int contentLength = connection.getContentLength();
            // getContentLength is -1 when the server sends no length, so in that case only the
            // copy limit below protects against oversized bodies.
            if ( contentLength > MAX_DATA_SIZE ) {
                connection.disconnect();
                return null;
            }
            // Catches bodies that declared a small or missing length but actually stream more than
            // 1 MiB.
            if ( !Utils.copyNoMoreThan(bis, baos, MAX_DATA_SIZE) ) {
                connection.disconnect();
                return null;
            }
            return baos.toByteArray();
        } finally {
            Utils.close( baos );
            Utils.close( bis, in );
        }
    }

    private HttpResponse downloadData(HttpURLConnection connection, HttpRequest request) throws IOException {
         // Caller headers are applied first. For GET and DELETE the later "Connection: close"
         // replaces any Connection header the caller set, because setRequestProperty overwrites.
         for ( Map.Entry<String, String> header_pair : request.mHeaders.entrySet() ) {
            connection.setRequestProperty( header_pair.getKey(), header_pair.getValue() );
        }
        switch ( request.mRequestType ) {
        case 0: {
            // Http Get
            connection.setRequestMethod( "GET" );
            connection.setRequestProperty( "Connection", "close" );
        }
        break;
        case 1:
        case 2: {
            // ----- Http Post / Put
            if ( request.mRequestType == 1 )
                connection.setRequestMethod( "POST" );
            else
                connection.setRequestMethod( "PUT" );
            String body;
            // With an empty body and no caller Content-Type, the params list is sent as a form.
            // Otherwise mBody is sent as text/xml unless the caller set a Content-Type, so an
            // empty body with a caller Content-Type sends an empty string.
            if ( Utils.isEmpty(request.mBody) && !request.mHeaders.containsKey("Content-Type") ) {
                connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                body = request.mParamsList;
            } else {
                if ( !request.mHeaders.containsKey("Content-Type") ) {
                    connection.setRequestProperty( "Content-Type", "text/xml" );
                }
                body = request.mBody;
            }

            // the streaming length must be the encoded byte count, not the character count
            byte[] bodyBytes = body.getBytes();
            connection.setDoOutput( true );
            // Fixing the length to the byte count lets the connection stream the body without
            // buffering. For example "é" is one char but two bytes in the UTF-8 default on
            // Android.
            connection.setFixedLengthStreamingMode( bodyBytes.length );
            BufferedOutputStream out = null;
            OutputStream output = null;
            try {
                output = connection.getOutputStream();
                out = new BufferedOutputStream( output );
                out.write( bodyBytes );
            } finally {
                Utils.close( out, output );
            }
        }
        break;
        case 3: {
            // ----- Http Delete
            connection.setRequestMethod( "DELETE" );
            connection.setRequestProperty( "Connection", "close" );
        }
        break;
        // Any type other than 0–3 fails before the request is sent.
        default:
            return new HttpResponse( 10001 );
        }

        // Reading the status code is what actually sends the request and waits for the reply.
        int response = connection.getResponseCode();
        // Error bodies are never read; the connection is released instead.
        if ( response >= 400 ) {
            // A client error or a server error has occurred
            connection.disconnect();
            return new HttpResponse( response, EMPTY_CONTENT );
        }
        
        byte []bytes = getContent(connection);
        if ( bytes == null ) {
            // Too large content
            return new HttpResponse( 10005 );
        }
        String contentType = connection.getContentType();
        // Only a 200 carries the content type; other success or redirect codes return the body
        // without it.
        if ( HttpURLConnection.HTTP_OK != response ) {
            return new HttpResponse(response, bytes);
        } else {
            return new HttpResponse(response, contentType, bytes);
        }
    }

    /**
     * Builds a TLS context whose only trust anchor is the configured certificate. A null return
     * makes the caller keep the platform's default trust.
     */
    private SSLContext getSslContext() {
        if ( mSslContext == null ) {
            InputStream certificate = null;
            try {
                certificate = HttpRequestProcessorPropertiesHolder.getProperties().getCertFile();
                // The null is not cached, so the properties are asked again on every HTTPS
                // request.
                if ( certificate == null ) {
                    // No certificate file is provided - use defaults
                    return null;
                }
                // generating certificate
                InputStream caInput = null;
                try {
                    caInput = new BufferedInputStream( certificate );
                    CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
                    Certificate ca = cf.generateCertificate( caInput );

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance( keyStoreType );
                    // Loading with a null stream creates an empty keystore, so the single "ca"
                    // entry below is the only trusted certificate.
                    keyStore.load( null, null );
                    keyStore.setCertificateEntry( "ca", ca );

                    // Create a TrustManager that trusts the CAs in our KeyStore.
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance( tmfAlgorithm );
                    tmf.init( keyStore );

                    SSLContext context = SSLContext.getInstance( "TLS" );
                    TrustManager[] managers = tmf.getTrustManagers();
                    context.init( null, managers, null );
                    mSslContext = context;
                } finally {
                    Utils.close( caInput );
                }
            } catch ( IOException | KeyManagementException | NoSuchAlgorithmException | CertificateException | KeyStoreException ex ) {
                // On any failure mSslContext stays null, so the method returns null and the next
                // HTTPS request tries again.
                Log.e( TAG, "Exception occurred: " + ex.getMessage() );
            } finally {
                Utils.close( certificate );
            }
        }
        return mSslContext;
    }

    /**
     * Forces the next HTTPS request to rebuild the context from the current certificate file.
     */
    void resetSslContext() {
        mSslContext = null;
    }

    /**
     * Runs one request synchronously on the calling thread and never throws checked exceptions;
     * each failure type maps to its own code.
     */
    public HttpResponse process_via_future(HttpRequest request) {
        try {
            // Connection initialization
            URL url = new URL( request.mUrl );
            URLConnection connection = url.openConnection( getProxy(request) );
            // A URL whose scheme does not yield an HttpURLConnection, such as a non-HTTP scheme,
            // gets 10003 without any I/O.
            if ( !( connection instanceof HttpURLConnection ) ) {
                return new HttpResponse( 10003 );
            }

            HttpURLConnection httpUrlConnection = (HttpURLConnection)connection;

            httpUrlConnection.setConnectTimeout( request.mConnectionTimeout );
            httpUrlConnection.setReadTimeout( request.mReadTimeout );
            httpUrlConnection.setInstanceFollowRedirects( true );
            httpUrlConnection.setRequestProperty( "User-Agent", request.mUserAgent );

            if ( httpUrlConnection instanceof HttpsURLConnection ) {
                HttpsURLConnection https_connection = (HttpsURLConnection)httpUrlConnection;
                SSLContext context = getSslContext();
                if ( context != null ) {
                    https_connection.setSSLSocketFactory( context.getSocketFactory() );
                }
            }

            return downloadData(httpUrlConnection, request);
        } catch ( UnknownHostException ex ) {
            return new HttpResponse( 10006 );
        } catch ( MalformedURLException ex ) {
            // Can be thrown by URL::new
            Log.e( TAG, "Exception occurred: " + ex.getMessage() );
            return new HttpResponse( 10011 );
        } catch ( SSLHandshakeException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            return new HttpResponse( 10077 );
        } catch ( SSLPeerUnverifiedException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            return new HttpResponse( 10077 );
        } catch ( SocketTimeoutException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            return new HttpResponse( 10028 );
        } catch ( EOFException ex ) {
            Log.e(TAG, "EOFException occurred: " + ex.getMessage());
            return new HttpResponse( 10012 );
        } catch ( ConnectException ex ) {
            Log.e(TAG, "ConnectException occurred: " + ex.getMessage());
            return new HttpResponse( 10100 );
        } catch ( IOException ex ) {
            Log.e(TAG, "IOException occurred: " + ex.getMessage());
            String errorText = ex.getMessage();
            if ( errorText != null ) {
                // A hostname-verification failure can arrive as a plain IOException with this
                // message, so it is given the same code, 10077, as the SSL exceptions above.
                final String PTRN_HOSTNAME_NOT_VERIFIED = "^Hostname '.*' was not verified$";
                boolean isHostNameNotVerified = Pattern.matches(PTRN_HOSTNAME_NOT_VERIFIED, errorText);
                if ( isHostNameNotVerified ) {
                    return new HttpResponse( 10077 );
                }
            }
            return new HttpResponse( 10100 );
        }
    }

    /**
     * An id never cancelled, or cleared by reuse, reads as not cancelled.
     */
    private boolean isCancelled(int id) {
        Boolean bool = mCancelled.get( id );
        return ( bool != null && bool );
    }

    public HttpResponse process(int id, HttpRequest request) {
        Future<HttpResponse> future;
        synchronized ( this ) {
            if ( isCancelled(id) ) {
                return new HttpResponse( 5001 );
            }
            // The future is registered while the lock is held, so a cancel that runs after the
            // check above always finds it and interrupts it.
            future = sExecutorService.submit( new HttpResponseCallable(this, request) );
            Set<Future<HttpResponse>> futures = mFutures.get( id );
            if ( futures == null ) {
                futures = new HashSet<Future<HttpResponse>>();
                mFutures.put( id, futures );
            }
            futures.add( future );
        }

        try {
            // Waiting happens outside the lock so cancel can acquire it and interrupt this
            // request.
            HttpResponse result = future.get();
            synchronized( this ) {
                // A cancel that arrives after the task finished still wins: the finished result is
                // thrown away and 5001 is returned.
                if ( isCancelled(id) )
                    return new HttpResponse( 5001 );
            }
            return result;
        } catch ( InterruptedException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            return new HttpResponse( 5001 );
        } catch ( CancellationException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            return new HttpResponse( 5001 );
        } catch ( ExecutionException ex ) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
            // A runtime failure inside the task surfaces here and is reported as 10050.
            return new HttpResponse( 10050 );
        } finally {
            synchronized( this ) {
                // The set exists because this call created it if absent, and this class never
                // removes sets from mFutures.
                mFutures.get( id ).remove( future );
            }
        }
    }
    
    /**
     * Interrupts running futures of the id and marks it, so later process calls for that id return
     * 5001 at once until reuse.
     */
    public void cancel(int id) {
        synchronized ( this ) {
            mCancelled.put( id, Boolean.TRUE );
            Set<Future<HttpResponse>> futures = mFutures.get( id );
            if (futures != null) {
                for (Future<HttpResponse> future : futures) {
                    future.cancel( true );
                }
            }
        }
    }
    
    /**
     * Clears only the cancelled flag; finished futures were already dropped by process.
     */
    public void reuse(int id) {
        synchronized ( this ) {
            mCancelled.remove( id );
        }
    }
}
