/*
 * Runs the launch sequence before the engine starts. When BootstrapConfig.APP_VERSION_CHECK is
 * set, the version is fetched on its own thread and a required update blocks the app behind a
 * dialog. Otherwise startContent either launches at once from a ready pak cache or runs a
 * BootstrapDownloader. The downloader reports through the Listener methods on worker threads, and
 * each of those methods moves its view changes onto the UI thread. launchGame holds the hand-over
 * until MIN_DISPLAY_MS after the screen first appeared. The metered-download question blocks the
 * worker on a latch, which a dialog button or onDestroy releases.
 */
package com.ixdaro.bootstrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epicgames.unreal.GameActivity;
import com.ixdaro.riseonline.BuildConfig;
import com.ixdaro.riseonline.R;

import java.util.concurrent.CountDownLatch;

/**
 * The app's start (launcher): mandatory update check, then the content bootstrap (or the fast
 * start when the pak cache is ready), then hand-over to the engine's GameActivity.
 */
public final class PrelaunchActivity extends Activity implements BootstrapDownloader.Listener {
    /** Status line of each BootstrapDownloader.Stage, by ordinal. */
    private static final int[] STAGE_TEXT = {
            R.string.bootstrap_status_manifest,
            R.string.bootstrap_status_verifying,
            R.string.bootstrap_status_downloading,
            R.string.bootstrap_status_finalizing,
            R.string.bootstrap_status_ready,
    };

    /**
     * postAtTime on this handler takes an uptimeMillis deadline, so it shares a clock with
     * shownAt.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView detail;
    private ProgressBar progress;
    private View buttons;
    /**
     * This is taken before the version check, so the check's time counts toward the minimum
     * display time.
     */
    private long shownAt;
    /**
     * Set only when an update is required, and then handed to openStore as the store target.
     */
    private AppVersionCheck.Info versionInfo;
    /**
     * Each startDownload replaces this, so onDestroy cancels only the most recent run.
     */
    private BootstrapDownloader downloader;
    /**
     * Written by the worker in confirmMeteredDownload and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile CountDownLatch meteredAnswer;
    private volatile boolean meteredOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prelaunch);
        status = findViewById(R.id.bootstrap_status);
        detail = findViewById(R.id.bootstrap_detail);
        progress = findViewById(R.id.bootstrap_progress);
        buttons = findViewById(R.id.bootstrap_buttons);
        ((TextView) findViewById(R.id.bootstrap_version)).setText(BuildConfig.VERSION_NAME);
        findViewById(R.id.bootstrap_retry).setOnClickListener(v -> startDownload(false));
        findViewById(R.id.bootstrap_verify).setOnClickListener(v -> startDownload(true));
        findViewById(R.id.bootstrap_exit).setOnClickListener(v -> finish());
        // With shownAt at 1000 and a minimum of 1500 ms, the game starts no earlier than uptime
        // 2500. If that time has already passed, the post runs at once.
        shownAt = SystemClock.uptimeMillis();

        if (!BootstrapConfig.APP_VERSION_CHECK) {
            startContent();
            return;
        }
        status.setText(R.string.bootstrap_status_checking_version);
        // fetch runs off the main thread, and its result is applied back on the UI thread.
        new Thread(() -> {
            AppVersionCheck.Info info = AppVersionCheck.fetch(this);
            runOnUiThread(() -> {
                // The screen may have been destroyed while fetch ran, and a dialog must not be
                // shown on a dead window.
                if (isDestroyed()) return;
                if (AppVersionCheck.isUpdateRequired(this, info)) {
                    versionInfo = info;
                    status.setText(R.string.bootstrap_status_update_required);
                    showUpdateDialog();
                } else {
                    startContent();
                }
            });
        }, "RiseBootstrap-Version").start();
    }

    /**
     * The dialog cannot be cancelled, so the only ways out are the update button and exit.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bootstrap_update_title)
                .setMessage(R.string.bootstrap_update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.bootstrap_btn_update, (d, w) -> {
                    // The lambda is handed over as a second way to reach the store. When the call
                    // returns false, the store page is opened directly.
                    if (!AppVersionCheck.startImmediateUpdate(this, () -> AppVersionCheck.openStore(this, versionInfo))) {
                        AppVersionCheck.openStore(this, versionInfo);
                    }
                })
                .setNegativeButton(R.string.bootstrap_btn_exit, (d, w) -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update is mandatory: coming back from the Play flow means it did not happen.
        if (requestCode == AppVersionCheck.REQUEST_CODE_UPDATE) {
            showUpdateDialog();
        }
    }

    private void startContent() {
        // A suspected crash loop sends even a ready cache down the download path.
        if (BootstrapState.isReady(this) && !BootstrapState.load(this).isCrashLoopSuspected(this)) {
            status.setText(R.string.bootstrap_status_ready);
            launchGame();
        } else {
            startDownload(false);
        }
    }

    private void startDownload(boolean forceFullVerify) {
        // The buttons stay hidden during a run, and onError shows them again.
        buttons.setVisibility(View.GONE);
        detail.setText("");
        downloader = new BootstrapDownloader(this, this, forceFullVerify);
        downloader.start();
    }

    private void launchGame() {
        handler.postAtTime(() -> {
            // The user may have left before the delayed post fires.
            if (isFinishing() || isDestroyed()) return;
            // Recorded in the same BootstrapState that startContent reads for
            // isCrashLoopSuspected.
            BootstrapState.load(this).noteEngineLaunch(this);
            startActivity(new Intent(this, GameActivity.class));
            // finish keeps this screen off the back stack under the game.
            finish();
        }, shownAt + BootstrapConfig.MIN_DISPLAY_MS);
    }

    @Override
    protected void onDestroy() {
        if (downloader != null) downloader.cancel();
        // The volatile field is read once, so the null check and countDown act on the same latch.
        CountDownLatch answer = meteredAnswer;
        if (answer != null) answer.countDown(); // a screen that is gone answers no
        super.onDestroy();
    }

    // ----- BootstrapDownloader.Listener: called on worker threads -----

    @Override
    public void onStage(BootstrapDownloader.Stage stage) {
        // STAGE_TEXT is indexed by ordinal, so its order must follow Stage's declaration. A stage
        // without an entry would throw ArrayIndexOutOfBoundsException.
        runOnUiThread(() -> status.setText(STAGE_TEXT[stage.ordinal()]));
    }

    @Override
    public void onProgress(long bytesDone, long bytesTotal, int filesDone, int filesTotal, double bytesPerSecond, String currentFile) {
        runOnUiThread(() -> {
            // Progress is scaled to the bar's maximum. For example, 50 MB done of 200 MB with a
            // max of 100 gives 25. A total of 0 shows 0 instead of dividing by zero.
            progress.setProgress(bytesTotal > 0 ? (int) (bytesDone * progress.getMax() / bytesTotal) : 0);
            detail.setText(BootstrapDownloader.formatBytes(bytesDone) + " / " + BootstrapDownloader.formatBytes(bytesTotal)
                    + "  (" + filesDone + "/" + filesTotal + ")  " + BootstrapDownloader.formatSpeed(bytesPerSecond));
        });
    }

    @Override
    public void onRetrying(int attempt, int maxAttempts, String reason) {
        runOnUiThread(() -> {
            status.setText(getString(R.string.bootstrap_status_retrying, attempt, maxAttempts));
            detail.setText(reason);
        });
    }

    @Override
    public boolean confirmMeteredDownload(long bytes) {
        // A fresh latch per question. The dialog buttons, the destroyed check or onDestroy count
        // it down.
        CountDownLatch answer = new CountDownLatch(1);
        meteredAnswer = answer;
        // Reset so that a yes given to an earlier question does not carry over.
        meteredOk = false;
        runOnUiThread(() -> {
            // If the screen is already gone, the answer is no at once, so the worker is not left
            // waiting.
            if (isDestroyed()) {
                answer.countDown();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bootstrap_metered_title)
                    .setMessage(getString(R.string.bootstrap_metered_message, BootstrapDownloader.formatBytes(bytes)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.bootstrap_btn_continue, (d, w) -> {
                        meteredOk = true;
                        answer.countDown();
                    })
                    .setNegativeButton(R.string.bootstrap_btn_exit, (d, w) -> answer.countDown())
                    .show();
        });
        try {
            // This blocks the calling thread. If called on the main thread, runOnUiThread would
            // run inline and the dialog could never be answered, so the call must come from a
            // worker.
            answer.await();
        } catch (InterruptedException e) {
            // An interrupted wait counts as a decline.
            return false;
        }
        // Because the latch orders the write before await returns, the button's value is visible
        // here.
        return meteredOk;
    }

    @Override
    public void onError(int code, String message) {
        // The message is chosen on the worker thread, and only the view updates are posted.
        int text;
        switch (code) {
            // Hash and size mismatches both show the corrupt-data text.
            case BootstrapDownloader.ERROR_HASH:
            case BootstrapDownloader.ERROR_SIZE:
                text = R.string.bootstrap_error_corrupt;
                break;
            case BootstrapDownloader.ERROR_DISK:
                text = R.string.bootstrap_error_disk;
                break;
            case BootstrapDownloader.ERROR_NO_NETWORK:
                text = R.string.bootstrap_error_offline;
                break;
            // HTTP failures, manifest failures and exhausted retries all share the network text.
            case BootstrapDownloader.ERROR_HTTP:
            case BootstrapDownloader.ERROR_MANIFEST:
            case BootstrapDownloader.ERROR_RETRIES:
                text = R.string.bootstrap_error_network;
                break;
            case BootstrapDownloader.ERROR_CANCELLED:
                text = R.string.bootstrap_error_cancelled;
                break;
            // Any code not listed above gets the generic text.
            default:
                text = R.string.bootstrap_error_generic;
        }
        runOnUiThread(() -> {
            status.setText(text);
            detail.setText(message);
            // Showing the buttons again offers retry, full verify or exit.
            buttons.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onComplete() {
        // The hand-over still waits for the minimum display time.
        runOnUiThread(this::launchGame);
    }
}
