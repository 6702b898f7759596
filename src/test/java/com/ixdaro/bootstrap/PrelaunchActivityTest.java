/*
 * Runs the launch screen the way the launcher starts it, under Robolectric, against a local
 * CdnServer that serves a fresh copy of the sample content for each test. Tests then check the
 * status text, the dialogs, the cache files and the server's request log. Every test calls serve
 * before starting, because serve sets cdn (which @After stops) and points the first CDN base URL
 * at that server. start launches the screen and waits for it to settle. play also builds
 * GameActivity from the started intent, and its onCreate writes the launch_ok mark that the
 * crash-loop checks look for.
 */
package com.ixdaro.bootstrap;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.epicgames.unreal.GameActivity;
import com.ixdaro.riseonline.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CdnServer;
import standin.Phone;

/** The app's start as the launcher runs it, against the CDN stand-in (about 20 s: retry backoffs). */
@RunWith(RobolectricTestRunner.class)
public class PrelaunchActivityTest {
    /**
     * The copies are made from this folder. The clean-cache test also reads its reference manifest
     * from here, not from the served copy.
     */
    private static final Path SAMPLE = CdnServer.SAMPLE_CONTENT.toPath();
    /**
     * The path is relative to the content root. The request log records it with a leading slash,
     * so the asserts build "GET /" + CHUNK0.
     */
    private static final String CHUNK0 = "v1.18/chunks/pakchunk0-Android.pak";
    /**
     * This is the toString of a request log that holds exactly one request. A launch that matches
     * it fetched the app version file and nothing from the build folder.
     */
    private static final String VERSION_ONLY = "[GET /AppVersion-Android.json]";

    /**
     * Each test gets its own folder, which the rule deletes afterwards, so edits never touch
     * SAMPLE.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same directory where GameActivity.onCreate creates launch_ok, so the cache and
     * the crash-loop mark share one place.
     */
    private final File cache = BootstrapState.getPakCacheDir(app);
    private CdnServer cdn;
    /**
     * The served folder is kept so a test can swap a file while the server runs, as the
     * corrupt-file test does before retrying.
     */
    private File content;
    /**
     * This holds the most recently launched screen. status() and the retry button read from it, so
     * they reflect the last start or Phone.launch.
     */
    private PrelaunchActivity screen;

    /**
     * The metered test calls connect(true) itself before starting, so false here is the default
     * for the other tests.
     */
    @Before
    public void phone() {
        Phone.connect(false);
    }

    @After
    public void stopCdn() {
        cdn.stop();
    }

    /** Serves a copy of the sample content with edits: path, then new text (null deletes). */
    private void serve(String... edits) throws Exception {
        content = tmp.newFolder();
        // Files.walk lists a directory before its contents, so each directory is created before
        // the files copied into it. SAMPLE itself relativizes to an empty path and resolves to
        // content, which already exists.
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = content.toPath().resolve(SAMPLE.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        // Edits come in pairs of path and text. For example, serve("AppVersion-Android.json",
        // "{...}") rewrites one file, and a null text deletes it. An odd number of arguments
        // throws ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < edits.length; i += 2) {
            Path p = content.toPath().resolve(edits[i]);
            if (edits[i + 1] == null) Files.delete(p);
            else Files.writeString(p, edits[i + 1]);
        }
        cdn = CdnServer.start(content);
        // CDN_BASE_URLS is a static array, so the address written here stays until the next serve
        // overwrites it.
        BootstrapConfig.CDN_BASE_URLS[0] = cdn.baseUrl();
    }

    private Intent start() throws Exception {
        screen = Phone.launch(null);
        // Returns what settle returns. The tests treat that as the intent the screen started, and
        // as null when the start ended before the game.
        return Phone.settle(screen, null);
    }

    private void assertGame(Intent started) {
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The system creates the game's activity from the started intent: the engine reaches init. */
    private void play(Intent started) {
        assertGame(started);
        // setup runs GameActivity.onCreate, which stamps launch_ok with the current clock. The
        // crash-loop test counts on this to mark a launch that reached init.
        Robolectric.buildActivity(GameActivity.class, started).setup();
    }

    private String status() {
        // This reads the screen held in the field, so it only makes sense after start or
        // Phone.launch.
        return ((TextView) screen.findViewById(R.id.bootstrap_status)).getText().toString();
    }

    private void assertStatus(int text) {
        assertEquals(app.getString(text), status());
    }

    private static String sha1(Path file) throws Exception {
        // toHex is the same helper the downloader uses, so the result can be compared with a
        // manifest entry's sha1 text directly.
        return BootstrapDownloader.toHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }

    @Test
    public void anAppBelowMinVersionCodeShowsTheUpdateDialogAndUpdateOpensTheStorePage() throws Exception {
        // The served minimum version code is 64 and the store link is a test address. The test
        // expects this to require an update.
        serve("AppVersion-Android.json", "{\"minVersionCode\": 64, \"storeUrl\": \"https://store.example/app\"}");
        assertNull(start());
        assertStatus(R.string.bootstrap_status_update_required);
        AlertDialog dialog = Phone.dialog();
        assertEquals(app.getString(R.string.bootstrap_update_title), shadowOf(dialog).getTitle());
        // Not cancelable means the back button cannot dismiss the dialog and let the game start.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        Intent store = Phone.settle(screen, null); // no Play Store here: install error -9, then the store page
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
        // Only the version file was requested, so an update that is required stops the start
        // before the manifest is fetched.
        assertEquals(VERSION_ONLY, cdn.requests.toString());
        // This feeds back a cancelled result for the update request code. The test expects a
        // second, different dialog to appear instead of the game starting.
        screen.onActivityResult(AppVersionCheck.REQUEST_CODE_UPDATE, Activity.RESULT_CANCELED, null);
        assertTrue(Phone.dialog() != dialog && Phone.dialog() != null);
    }

    @Test
    public void aCleanCacheDownloadsEveryFileWithItsSha1AndStartsTheGame() throws Exception {
        serve();
        assertGame(start());
        assertStatus(R.string.bootstrap_status_ready);
        // The manifest is parsed from SAMPLE rather than from the cache. Each cached file named in
        // it must hash to its listed SHA-1.
        List<BootstrapManifest.Entry> entries =
                BootstrapManifest.parse(Files.readString(SAMPLE.resolve("v1.18/BuildManifest-Android.txt"))).entries;
        assertEquals(3, entries.size());
        for (BootstrapManifest.Entry e : entries) {
            assertEquals(e.sha1, sha1(new File(cache, e.fileName).toPath()));
        }
    }

    @Test
    public void aCompleteCacheStartsFastAndTwoLaunchesInARowThatNeverReachInitForceOneFullVerification()
            throws Exception {
        serve();
        // The first run fills the cache and reaches init, so the next launch counts as a healthy
        // one.
        play(start());
        cdn.requests.clear();
        // The time is taken before launching, so the check below measures the shortest display
        // time from when the screen was shown.
        long shown = SystemClock.uptimeMillis();
        screen = Phone.launch(null);
        // The download and checks run off the main thread. The loop waits up to about 5 s of real
        // time (500 rounds of 10 ms) for the ready status without moving the looper clock.
        for (int i = 0; i < 500 && !status().equals(app.getString(R.string.bootstrap_status_ready)); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the clock stands still
            Thread.sleep(10);
        }
        // Advances the looper clock to 1 ms short of shown + MIN_DISPLAY_MS. If the clock still
        // reads shown, it idles MIN_DISPLAY_MS - 1. No activity may have started by then, even
        // though the screen is already ready.
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(shown + BootstrapConfig.MIN_DISPLAY_MS - 1 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Settling lets the remaining millisecond pass. play then writes launch_ok again, so this
        // launch counts as one that reached init.
        play(Phone.settle(screen, null));
        assertEquals(VERSION_ONLY, cdn.requests.toString());

        assertGame(start()); // from here on the engine never reaches init: no launch_ok
        // A same-size, same-mtime corruption only a full verification finds.
        File chunk = new File(cache, "pakchunk0-Android.pak");
        // Writing zeros of the same length and then restoring the mtime leaves the size and date
        // checks passing, so only hashing the file can find the damage.
        long mtime = chunk.lastModified();
        Files.write(chunk.toPath(), new byte[(int) chunk.length()]);
        chunk.setLastModified(mtime);
        cdn.requests.clear();
        assertGame(start()); // one launch without init: still fast
        assertEquals(VERSION_ONLY, cdn.requests.toString());
        cdn.requests.clear();
        // After two launches in a row with no new launch_ok, the test expects the manifest to be
        // fetched and only the damaged chunk to be fetched again.
        assertGame(start()); // two in a row: every file is verified once
        assertEquals("[GET /AppVersion-Android.json, GET /v1.18/BuildManifest-Android.txt, GET /" + CHUNK0 + "]",
                cdn.requests.toString());
        assertEquals(sha1(SAMPLE.resolve(CHUNK0)), sha1(chunk.toPath()));

        cdn.requests.clear();
        assertGame(start()); // verified once: fast again
        assertEquals(VERSION_ONLY, cdn.requests.toString());
    }

    @Test
    public void aPartialResumesOnlyForTheSameFileAndFilesNoLongerListedAreDeleted() throws Exception {
        serve();
        cache.mkdirs();
        // The first 1000 bytes of the real pakchunk2 are stored as a partial download, and the
        // saved state records that file's correct SHA-1, so the download resumes with a Range
        // request.
        Files.write(cache.toPath().resolve("pakchunk2-Android.pak.part"),
                Arrays.copyOf(Files.readAllBytes(SAMPLE.resolve("v1.18/chunks/pakchunk2-Android.pak")), 1000));
        // This partial holds zeros, and its recorded hash differs from the served file. The test
        // expects a full download without a Range header.
        Files.write(cache.toPath().resolve("pakchunk1-Android.pak.part"), new byte[1000]);
        // The name is not in the manifest, so the test expects the file to be removed from the
        // cache.
        File stray = new File(cache, "pakchunk9-Android.pak");
        Files.write(stray.toPath(), new byte[10]);
        BootstrapState state = BootstrapState.load(app);
        // The build id is set to the current one so the saved partial records apply to this
        // build's manifest.
        state.buildId = BootstrapConfig.BUILD_ID;
        state.parts.put("pakchunk2-Android.pak", sha1(SAMPLE.resolve("v1.18/chunks/pakchunk2-Android.pak")));
        state.parts.put("pakchunk1-Android.pak", "0123456789ABCDEF0123456789ABCDEF01234567"); // an older version's
        state.save();

        assertGame(start());
        assertTrue(cdn.requests.contains("GET /v1.18/chunks/pakchunk2-Android.pak bytes=1000-"));
        assertTrue(cdn.requests.contains("GET /v1.18/chunks/pakchunk1-Android.pak"));
        for (String name : new String[] {"pakchunk1-Android.pak", "pakchunk2-Android.pak"}) {
            assertEquals(sha1(SAMPLE.resolve("v1.18/chunks/" + name)), sha1(cache.toPath().resolve(name)));
        }
        assertFalse(stray.exists());
    }

    @Test
    public void aFileWithAWrongSha1IsRefetchedAndACdnThatKeepsServingItEndsCorrupt() throws Exception {
        // The chunk is replaced with text whose SHA-1 cannot match the manifest entry, so every
        // fetch fails verification.
        serve(CHUNK0, "x".repeat(1270));
        assertNull(start()); // 5 attempts, 15 s of backoff
        assertEquals(5, Collections.frequency(cdn.requests, "GET /" + CHUNK0));
        assertStatus(R.string.bootstrap_error_corrupt);
        // The buttons must be shown so the user can retry after the error.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bootstrap_buttons).getVisibility());

        // The served copy is corrected while the server keeps running, so the retry gets good
        // bytes.
        Files.copy(SAMPLE.resolve(CHUNK0), content.toPath().resolve(CHUNK0), REPLACE_EXISTING);
        cdn.requests.clear();
        screen.findViewById(R.id.bootstrap_retry).performClick();
        assertGame(Phone.settle(screen, null));
        assertTrue(cdn.requests.contains("GET /" + CHUNK0));
        // The retry does not fetch the app version file again, and the files already verified stay
        // in the cache.
        assertEquals(2, cdn.requests.size()); // the manifest and the one missing file
    }

    @Test
    public void aBrokenAppVersionRequiresNoUpdateAndAManifestMissingOnTheCdnEndsInANetworkError() throws Exception {
        // The version file is cut off mid-JSON and the manifest is deleted. The start must still
        // get past the update check and fail only on the manifest.
        serve("AppVersion-Android.json", "{\"minVersionCode\": ", "v1.18/BuildManifest-Android.txt", null);
        assertNull(start()); // 3 attempts, 3 s of backoff
        assertStatus(R.string.bootstrap_error_network);
        assertEquals(3, Collections.frequency(cdn.requests, "GET /v1.18/BuildManifest-Android.txt"));
    }

    @Test
    public void offlineNoUpdateIsRequiredAndTheStartEndsOffline() throws Exception {
        serve("AppVersion-Android.json", "{\"minVersionCode\": 64}");
        Phone.disconnect();
        // Disconnected before start, the screen sends no request at all, not even for the version
        // file, and shows the offline status instead.
        assertNull(start());
        assertStatus(R.string.bootstrap_error_offline);
        assertTrue(cdn.requests.isEmpty());
    }

    @Test
    public void aMeteredDownloadOver50MiBDeclinedEndsCancelled() throws Exception {
        // The manifest has one tab-separated entry of 52428801 bytes, which is 50 MiB (52428800)
        // plus one byte. That is just over the limit that needs consent on a metered connection.
        serve("v1.18/BuildManifest-Android.txt", "big-Android.pak\t52428801\tSHA1:00\t0\tchunks/big-Android.pak\n");
        Phone.connect(true);
        assertNull(start());
        AlertDialog dialog = Phone.dialog();
        assertEquals(app.getString(R.string.bootstrap_metered_message, "50 MB"), shadowOf(dialog).getMessage());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertNull(Phone.settle(screen, null));
        assertStatus(R.string.bootstrap_error_cancelled);
        // Declining the dialog must stop the start before any chunk is requested.
        assertFalse(cdn.requests.toString().contains("chunks"));
    }
}
