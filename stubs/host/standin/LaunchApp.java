// The app's run command, in place of a phone's launcher (not a test: its name keeps it out of
// `mvn test`): the CDN stand-in with the sample content on a free port, a device with what a phone
// has, and two starts of the app, printing what the screen shows until the engine's GameActivity
// starts. The first start downloads the content; the second takes the fast path.
//   mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.epicgames.unreal.GameActivity;
import com.ixdaro.bootstrap.BootstrapConfig;
import com.ixdaro.bootstrap.PrelaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        CdnServer cdn = CdnServer.start(CdnServer.SAMPLE_CONTENT);
        BootstrapConfig.CDN_BASE_URLS[0] = cdn.baseUrl();
        Phone.connect(false);
        try {
            for (int start = 1; start <= 2; start++) {
                System.out.println("== Start " + start + " (CDN stand-in at " + cdn.baseUrl() + ")");
                PrelaunchActivity screen = Phone.launch(System.out);
                Intent game = Phone.settle(screen, System.out);
                assertNotNull("the game did not start", game);
                Robolectric.buildActivity(GameActivity.class, game).setup();
                System.out.println("  GameActivity is up (engine stand-in): launch_ok written");
                System.out.println("  CDN requests: " + cdn.requests);
                cdn.requests.clear();
            }
        } finally {
            cdn.stop();
        }
    }
}
