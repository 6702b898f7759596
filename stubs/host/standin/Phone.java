// Stand-in for the phone and the user in front of it, which Robolectric's device only partly is:
// it gives the device an internet network (metered or not) and free disk space for the pak cache,
// starts the prelaunch screen as the launcher does, and lets the main looper (and its clock) run
// until the screen waits for the user or hands over to another activity.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaro.bootstrap.BootstrapState;
import com.ixdaro.bootstrap.PrelaunchActivity;
import com.ixdaro.riseonline.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.PrintStream;
import java.time.Duration;

public final class Phone {
    private static String shown;

    private Phone() {}

    /** An active network with internet access (Wi-Fi, or metered mobile data) and 4 GiB free. */
    public static void connect(boolean metered) {
        ConnectivityManager cm = connectivity();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ShadowStatFs.registerStats(BootstrapState.getPakCacheDir(RuntimeEnvironment.getApplication()),
                1 << 20, 1 << 20, 1 << 20);
    }

    /** No active network. */
    public static void disconnect() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /**
     * Starts the app from its launcher icon. With out, prints there each new look of the screen:
     * after each change of its status or detail line (as the UI task that made it ends).
     */
    public static PrelaunchActivity launch(PrintStream out) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLifecycleCallbacks watch = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity screen, Bundle state) {
                out.println("  version " + text(screen, R.id.bootstrap_version));
                print(screen, out);
                Handler main = new Handler(Looper.getMainLooper());
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        main.postAtFrontOfQueue(() -> print(screen, out));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                };
                ((TextView) screen.findViewById(R.id.bootstrap_status)).addTextChangedListener(watcher);
                ((TextView) screen.findViewById(R.id.bootstrap_detail)).addTextChangedListener(watcher);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {}

            @Override
            public void onActivityStarted(Activity a) {}

            @Override
            public void onActivityResumed(Activity a) {}

            @Override
            public void onActivityPaused(Activity a) {}

            @Override
            public void onActivityStopped(Activity a) {}

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}

            @Override
            public void onActivityDestroyed(Activity a) {}
        };
        if (out != null) app.registerActivityLifecycleCallbacks(watch);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, PrelaunchActivity.class);
            return Robolectric.buildActivity(PrelaunchActivity.class, launcher).setup().get();
        } finally {
            app.unregisterActivityLifecycleCallbacks(watch);
        }
    }

    /**
     * Runs the main looper (and its clock) until the screen shows its buttons or a dialog, finishes,
     * or starts another activity, whose intent it returns. With out, prints each new look there.
     */
    public static Intent settle(Activity screen, PrintStream out) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            print(screen, out);
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                if (out != null) out.println("  -> starts " + started);
                return started;
            }
            if (screen.isFinishing() || dialog() != null
                    || screen.findViewById(R.id.bootstrap_buttons).getVisibility() == View.VISIBLE) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The screen did not settle: " + describe(screen));
    }

    private static void print(Activity screen, PrintStream out) {
        String now = describe(screen);
        if (out != null && !now.equals(shown)) out.println(shown = now);
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What the screen shows: status, detail, progress, visible buttons and dialog. */
    public static String describe(Activity screen) {
        StringBuilder s = new StringBuilder("  [").append(text(screen, R.id.bootstrap_status)).append("] ")
                .append(text(screen, R.id.bootstrap_detail)).append(" | progress ")
                .append(((ProgressBar) screen.findViewById(R.id.bootstrap_progress)).getProgress()).append("/1000");
        if (screen.findViewById(R.id.bootstrap_buttons).getVisibility() == View.VISIBLE) {
            s.append(" | buttons: ").append(text(screen, R.id.bootstrap_retry)).append(", ")
                    .append(text(screen, R.id.bootstrap_verify)).append(", ").append(text(screen, R.id.bootstrap_exit));
        }
        AlertDialog d = dialog();
        if (d != null) {
            s.append(" | dialog: ").append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage())
                    .append(" [").append(d.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
                    .append(d.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]");
        }
        return s.toString();
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }
}
