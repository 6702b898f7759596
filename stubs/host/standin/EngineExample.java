// Stand-in for the engine's native code, which can't be had here: with the app's GameActivity up
// under Robolectric it calls a few of the Java entry points as the native code would and prints
// what comes back. Not a test (the test command skips it); run it with
//   mvn -B test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import com.epicgames.unreal.GameActivity;
import com.ixdaro.MobileInfo;
import com.ixdaro.MobileLanrodex;
import com.zenbevio.httplib.HttpRequestProcessorAdapter;
import com.zenbevio.httplib.HttpUrlAdapter;
import com.zenbevio.httplib.jni.directorJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("JT_GetDeviceInfo -> " + MobileInfo.JT_GetDeviceInfo(activity));
        System.out.println("JT_GetAppProfile -> \"" + MobileInfo.JT_GetAppProfile(activity) + "\"");
        System.out.println("JT_InitLanrodex -> " + MobileLanrodex.JT_InitLanrodex());

        CdnServer cdn = CdnServer.start(CdnServer.SAMPLE_CONTENT);
        try {
            String url = "http://localhost:" + cdn.port() + "/AppVersion-Android.json";
            int[] httpCode = new int[1];
            byte[][] contentType = new byte[1][];
            byte[][] content = new byte[1][];
            // GET (request type 0), no parameters, body, proxy or header container.
            int error = directorJNI.SwigDirector_IHttpRequestProcessor_process(HttpRequestProcessorAdapter.getInstance(),
                    1, url.getBytes(), new byte[0], 0, new byte[0], new byte[0], 0, "EngineExample".getBytes(), 0,
                    httpCode, contentType, content);
            System.out.println("process GET " + url + " -> error " + error + ", HTTP " + httpCode[0]
                    + ", content type \"" + new String(contentType[0]) + "\", content "
                    + (content[0] != null ? new String(content[0]) : "null"));
        } finally {
            cdn.stop();
        }

        byte[] encoded = directorJNI.SwigDirector_IHttpUrl_urlEncode(HttpUrlAdapter.getInstance(), "a b&c=d/e".getBytes());
        System.out.println("urlEncode \"a b&c=d/e\" -> " + new String(encoded));
    }
}
