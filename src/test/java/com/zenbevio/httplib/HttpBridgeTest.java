/*
 * Calls the HTTP bridge through directorJNI's SwigDirector entry points, the static functions
 * native code calls, on the adapters that GameActivity.onCreate passes to Services.Initialize.
 * ShadowDirectorJNI keeps those two objects. A loopback HttpServer echoes back the method, the
 * Content-Type, X-A and User-Agent headers, and the body, so each test reads what was sent from
 * the response body. process hands results back through the one-element arrays code, type and
 * content, which every call overwrites. A return of 0 means the request went through, even for a
 * 404. The nonzero codes are checked in errorCodes and the cancel test.
 */
package com.zenbevio.httplib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epicgames.unreal.GameActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenbevio.httplib.jni.IHttpRequestProcessor;
import com.zenbevio.httplib.jni.IHttpUrl;
import com.zenbevio.httplib.jni.directorJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** The HTTP bridge as the native core calls it, on the adapters GameActivity hands it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpBridgeTest.ShadowDirectorJNI.class)
public class HttpBridgeTest {
    /** Keeps what Services.Initialize hands to the native core. */
    @Implements(directorJNI.class)
    public static class ShadowDirectorJNI {
        /**
         * Static because the shadowed method is static. setUp reads processor after building
         * GameActivity, and the URL test reads url.
         */
        static IHttpUrl url;
        static IHttpRequestProcessor processor;

        @Implementation
        protected static void Services_Initialize(long a, IHttpUrl u, long b, IHttpRequestProcessor p) {
            url = u;
            processor = p;
        }
    }

    private HttpServer server;
    private String base;
    private IHttpRequestProcessor http;
    /**
     * Each one-element array is an out slot that process fills on every call. content[0] can be
     * null after a failure.
     */
    private final int[] code = new int[1];
    private final byte[][] type = new byte[1][];
    private final byte[][] content = new byte[1][];

    @Before
    public void setUp() throws IOException {
        // Answers "METHOD Content-Type X-A User-Agent|body"; /big sends 1 MiB + 1, /missing a 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String in = new String(x.getRequestBody().readAllBytes(), UTF_8);
            // /big answers MAX_DATA_SIZE + 1 zero bytes, one over the limit. Any other path
            // echoes, and a missing header shows as the text null through string concatenation.
            byte[] out = path.equals("/big") ? new byte[HttpRequestProcessor.MAX_DATA_SIZE + 1]
                    : (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + x.getRequestHeaders().getFirst("X-A") + " " + x.getRequestHeaders().getFirst("User-Agent")
                    + "|" + in).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/plain");
            // A 404 still carries the echo body. errorCodes expects the bridge to return an empty
            // body and an empty type for it anyway.
            x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            // Writing fails when the client drops the connection early, as the bridge does for
            // /big.
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            } catch (IOException ignored) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // onCreate calls Services.Initialize, which fills the shadow's fields before the next line
        // reads processor.
        Robolectric.buildActivity(GameActivity.class).setup();
        http = ShadowDirectorJNI.processor;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] b(String s) {
        return s.getBytes(UTF_8);
    }

    private int process(int id, String url, String params, int method, String body, int headers) {
        // The empty proxy host and port 0 mean no proxy, while the proxy test passes a host and
        // port in these same places. Method codes seen in the tests are 0 GET, 1 POST, 2 PUT and 3
        // DELETE.
        return directorJNI.SwigDirector_IHttpRequestProcessor_process(http, id, b(url), b(params), method,
                b(body), b(""), 0, b("ua/1"), headers, code, type, content);
    }

    private String body() {
        return new String(content[0], UTF_8);
    }

    @Test
    public void getSendsContainerHeadersAndReturnsCodeTypeAndBody() {
        int headers = directorJNI.SwigDirector_IHttpRequestProcessor_makeHeaderContainer(http);
        // The header value has a space to show it is sent unchanged.
        assertTrue(directorJNI.SwigDirector_IHttpRequestProcessor_setHeader(http, headers, b("X-A"), b("v 1")));

        assertEquals(0, process(1, base + "/get", "", 0, "", headers));
        assertEquals(200, code[0]);
        assertEquals("text/plain", new String(type[0], UTF_8));
        // Read in order: method GET, no Content-Type (null), X-A carrying "v 1", user agent ua/1,
        // then an empty body after the bar.
        assertEquals("GET null v 1 ua/1|", body());
    }

    @Test
    public void headerContainersMadeAtOnceGetTheirOwnIds() throws InterruptedException {
        // Two native threads at once, in rounds, since one round may not meet a clash.
        for (int round = 0; round < 20; round++) {
            // Each of two threads makes 10000 containers at the same time. All 20000 ids must
            // differ, which catches ids repeated across threads or within one thread.
            int[][] ids = new int[2][10000];
            Thread[] makers = new Thread[2];
            for (int t = 0; t < 2; t++) {
                int[] mine = ids[t];
                makers[t] = new Thread(() -> {
                    for (int i = 0; i < mine.length; i++) {
                        mine[i] = directorJNI.SwigDirector_IHttpRequestProcessor_makeHeaderContainer(http);
                    }
                });
                makers[t].start();
            }
            Set<Integer> distinct = new HashSet<>();
            for (int t = 0; t < 2; t++) {
                makers[t].join();
                for (int id : ids[t]) {
                    distinct.add(id);
                }
            }
            assertEquals(20000, distinct.size());
        }
    }

    @Test
    public void urlEncodeAndDecodeRoundTrip() {
        // The text mixes reserved characters with two- and three-byte UTF-8 characters. The
        // expected result encodes the space as %20 and escapes / and ? too.
        String text = "a b&c=d/?é€";
        byte[] encoded = directorJNI.SwigDirector_IHttpUrl_urlEncode(ShadowDirectorJNI.url, b(text));
        assertEquals("a%20b%26c%3Dd%2F%3F%C3%A9%E2%82%AC", new String(encoded, UTF_8));
        assertArrayEquals(b(text), directorJNI.SwigDirector_IHttpUrl_urlDecode(ShadowDirectorJNI.url, encoded));
    }

    @Test
    public void postFormParamsOrBodyPutAndDelete() {
        // With an empty body, a POST sends the params as a form-urlencoded body.
        assertEquals(0, process(2, base + "/p", "a=1&b=2", 1, "", 0));
        assertEquals("POST application/x-www-form-urlencoded null ua/1|a=1&b=2", body());
        // When a body is given, it replaces the params, and the request goes out as text/xml.
        assertEquals(0, process(2, base + "/p", "a=1", 1, "<x/>", 0));
        assertEquals("POST text/xml null ua/1|<x/>", body());
        // A non-ASCII body must come back intact, which shows it is sent as UTF-8.
        assertEquals(0, process(2, base + "/p", "", 2, "<é/>", 0));
        assertEquals("PUT text/xml null ua/1|<é/>", body());
        assertEquals(0, process(2, base + "/p", "", 3, "", 0));
        assertEquals("DELETE null null ua/1|", body());
    }

    @Test
    public void errorCodes() {
        // An HTTP 404 is not a bridge error. The return is 0, with code 404 and empty, not null,
        // type and content.
        assertEquals(0, process(3, base + "/missing", "", 0, "", 0));
        assertEquals(404, code[0]);
        assertEquals(0, content[0].length);
        assertEquals(0, type[0].length);

        // A response over MAX_DATA_SIZE fails with 10005, leaves code at 0 and content null.
        assertEquals(10005, process(3, base + "/big", "", 0, "", 0));
        assertEquals(0, code[0]);
        assertNull(content[0]);
        // 7 is not a known method code, so the request is refused with 10001.
        assertEquals(10001, process(3, base + "/get", "", 7, "", 0));
        // The .invalid name cannot resolve, which gives the host error 10006, while the malformed
        // URL below gives 10011.
        assertEquals(10006, process(3, "http://no-such-host.invalid/", "", 0, "", 0));
        assertEquals(10011, process(3, "not a url", "", 0, "", 0));
    }

    @Test
    public void httpProxyCarriesTheRequest() {
        // The origin host cannot resolve, so the request can only succeed if it goes through the
        // proxy set to the local server's address and port.
        assertEquals(0, directorJNI.SwigDirector_IHttpRequestProcessor_process(http, 6, b("http://origin.invalid/get"),
                b(""), 0, b(""), b("127.0.0.1"), server.getAddress().getPort(), b("ua/1"), 0, code, type, content));
        assertEquals("GET null null ua/1|", body());
    }

    @Test
    public void cancelStopsAnIdUntilReuse() {
        // Cancelling an id before any request uses it succeeds. Both later requests with that id
        // return 5001 until reuse clears the mark.
        assertTrue(directorJNI.SwigDirector_IHttpRequestProcessor_cancel(http, 4));
        assertEquals(5001, process(4, base + "/get", "", 0, "", 0));
        assertEquals(5001, process(4, base + "/get", "", 0, "", 0));
        assertTrue(directorJNI.SwigDirector_IHttpRequestProcessor_reuse(http, 4));
        assertEquals(0, process(4, base + "/get", "", 0, "", 0));
        assertEquals(200, code[0]);
    }

    @Test
    public void unknownOrUsedHeaderContainer() {
        // A container is used up by the request it was passed to, so setting a header on it
        // afterwards fails, just as it does for the id -1 that was never made.
        int used = directorJNI.SwigDirector_IHttpRequestProcessor_makeHeaderContainer(http);
        assertEquals(0, process(5, base + "/get", "", 0, "", used));
        assertFalse(directorJNI.SwigDirector_IHttpRequestProcessor_setHeader(http, used, b("X-A"), b("1")));
        assertFalse(directorJNI.SwigDirector_IHttpRequestProcessor_setHeader(http, -1, b("X-A"), b("1")));

        // An unknown container id does not fail the request. It just adds no extra headers.
        assertEquals(0, process(5, base + "/get", "", 0, "", -1));
        assertEquals(200, code[0]);
        assertEquals("GET null null ua/1|", body());
    }
}
