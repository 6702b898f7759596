package com.ixdaro.bootstrap;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local state written after every bootstrapper run, plus the crash-loop counter.
 *
 * File layout under the pak cache dir (getPakCacheDir):
 *   bootstrap_state.json   - bootstrapper state
 *   launch_ok              - marker of a successful engine launch; its mtime is
 *                            compared with the last launch start.
 */
public final class BootstrapState {
    public static final String PAK_CACHE_DIR_NAME = "PakCache";
    public static final String STATE_FILE_NAME = "bootstrap_state.json";
    public static final String LAUNCH_OK_FILE_NAME = "launch_ok";

    /**
     * Number of consecutive launches without a matching launch_ok file after
     * which a crash loop is assumed.
     */
    public static final int CRASH_LOOP_THRESHOLD = 2;

    public static final class FileRecord {
        public long size;
        public String sha1;   // null when no hash was recorded for this file
        /**
         * Milliseconds, as returned by File.lastModified; compared for exact equality.
         */
        public long mtime;    // local mtime at the time it was recorded
    }

    public String buildId = "";
    public int launchesSinceOk = 0;
    public long lastLaunchStartedAt = 0;
    public boolean crashLoopVerified = false;
    /** True once a bootstrapper run has completed. */
    public boolean contentComplete = false;
    /** name -> local verification record (fast no-op rerun: size+mtime+sha1). */
    public final Map<String, FileRecord> files = new HashMap<>();
    /** part name -> recorded value, may be null. */
    public final Map<String, String> parts = new HashMap<>();

    private File stateFile;

    public static File getPakCacheDir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) ext = ctx.getFilesDir(); // no external storage: internal storage
        return new File(ext, PAK_CACHE_DIR_NAME);
    }

    public static BootstrapState load(Context ctx) {
        BootstrapState s = new BootstrapState();
        File dir = getPakCacheDir(ctx);
        s.stateFile = new File(dir, STATE_FILE_NAME);
        // No file gives defaults, but stateFile is still set, so save() can create it.
        if (!s.stateFile.isFile()) return s;
        try {
            JSONObject o = new JSONObject(readAll(s.stateFile));
            s.buildId = o.optString("buildId", "");
            s.launchesSinceOk = o.optInt("launchesSinceOk", 0);
            s.lastLaunchStartedAt = o.optLong("lastLaunchStartedAt", 0);
            s.crashLoopVerified = o.optBoolean("crashLoopVerified", false);
            s.contentComplete = o.optBoolean("contentComplete", false);
            JSONObject parts = o.optJSONObject("parts");
            if (parts != null) {
                Iterator<String> pk = parts.keys();
                while (pk.hasNext()) {
                    String key = pk.next();
                    // Explicit JSON nulls are kept as Java null rather than read through
                    // optString.
                    s.parts.put(key, parts.isNull(key) ? null : parts.optString(key, null));
                }
            }
            JSONObject files = o.optJSONObject("files");
            if (files != null) {
                Iterator<String> it = files.keys();
                while (it.hasNext()) {
                    String name = it.next();
                    JSONObject e = files.optJSONObject(name);
                    if (e == null) continue;
                    FileRecord rec = new FileRecord();
                    // -1 never equals a real file length, so a record without a size always counts
                    // as changed.
                    rec.size = e.optLong("size", -1);
                    rec.sha1 = e.optString("sha1", null);
                    rec.mtime = e.optLong("mtime", 0);
                    s.files.put(name, rec);
                }
            }
        } catch (Exception e) {
            // Corrupt state: forget it, the bootstrapper run will rebuild it.
            BootstrapLog.w("State file unreadable, starting fresh: " + e.getMessage());
            // Only files, parts and buildId are reset. Fields parsed before the error keep their
            // values, and the empty buildId makes isReady false.
            s.files.clear();
            s.parts.clear();
            s.buildId = "";
        }
        return s;
    }

    /**
     * Instances must come from load(), which sets stateFile.
     */
    public boolean save() {
        try {
            JSONObject o = new JSONObject();
            o.put("buildId", buildId);
            o.put("launchesSinceOk", launchesSinceOk);
            o.put("lastLaunchStartedAt", lastLaunchStartedAt);
            o.put("crashLoopVerified", crashLoopVerified);
            o.put("contentComplete", contentComplete);
            JSONObject parts = new JSONObject();
            for (Map.Entry<String, String> p : this.parts.entrySet()) {
                parts.put(p.getKey(), p.getValue() == null ? JSONObject.NULL : p.getValue());
            }
            o.put("parts", parts);
            JSONObject files = new JSONObject();
            for (Map.Entry<String, FileRecord> e : this.files.entrySet()) {
                JSONObject rec = new JSONObject();
                rec.put("size", e.getValue().size);
                rec.put("sha1", e.getValue().sha1 == null ? JSONObject.NULL : e.getValue().sha1);
                rec.put("mtime", e.getValue().mtime);
                files.put(e.getKey(), rec);
            }
            o.put("files", files);

            File dir = stateFile.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                BootstrapLog.e("Cannot create " + dir);
                return false;
            }
            // Writing to a .tmp file and then renaming means a crash during the write leaves the
            // previous state file intact instead of a truncated one.
            File tmp = new File(stateFile.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (tmp.renameTo(stateFile)) return true;
            // renameTo can fail on some FS if the target exists
            if (stateFile.exists() && !stateFile.delete()) {
                BootstrapLog.w("Could not delete old state file");
            }
            return tmp.renameTo(stateFile);
        } catch (JSONException | IOException e) {
            BootstrapLog.e("Failed to save state", e);
            return false;
        }
    }

    /** Record a file as verified: size+mtime+sha1 for the fast no-op rerun. */
    public void recordFile(File f, String sha1) {
        FileRecord rec = new FileRecord();
        // Record only once the file is final. Any later write changes its mtime and invalidates
        // the record.
        rec.size = f.length();
        rec.sha1 = sha1;
        rec.mtime = f.lastModified();
        // Keyed by bare file name; isReady resolves the name against the pak cache dir.
        files.put(f.getName(), rec);
    }

    /**
     * Fast no-op check: true if the file exists with the recorded size+mtime.
     * When the caller also supplies the manifest sha1, the recorded sha1 must
     * match it too.
     */
    public boolean isRecordedUnchanged(File f, String manifestSha1) {
        FileRecord rec = files.get(f.getName());
        if (rec == null || !f.isFile()) return false;
        if (rec.size != f.length() || rec.mtime != f.lastModified()) return false;
        // With no manifest hash, size and mtime alone decide.
        if (manifestSha1 != null) {
            return rec.sha1 != null && rec.sha1.equalsIgnoreCase(manifestSha1);
        }
        return true;
    }

    /** Whole-store readiness (startup fast path): build id and a clean complete
     *  run in state, and every recorded file present at its recorded size. */
    public static boolean isReady(Context ctx) {
        // Loads fresh state on every call and checks only presence and size, not mtime or sha1, to
        // keep startup cheap.
        BootstrapState s = load(ctx);
        if (!BootstrapConfig.BUILD_ID.equals(s.buildId)) {
            BootstrapLog.i("isReady: build id mismatch (state=" + s.buildId
                    + ", app=" + BootstrapConfig.BUILD_ID + ")");
            return false;
        }
        if (!s.contentComplete) {
            BootstrapLog.i("isReady: last bootstrap run did not finish");
            return false;
        }
        if (s.files.isEmpty()) {
            BootstrapLog.i("isReady: no files recorded");
            return false;
        }
        File dir = getPakCacheDir(ctx);
        for (Map.Entry<String, FileRecord> e : s.files.entrySet()) {
            File f = new File(dir, e.getKey());
            if (!f.isFile() || f.length() != e.getValue().size) {
                BootstrapLog.i("isReady: missing or resized " + e.getKey());
                return false;
            }
        }
        return true;
    }

    // ----- crash loop -----

    /**
     * Records the start of an engine launch and saves the state.
     * @return true if the number of consecutive launches that did not reach
     *         the launch_ok mark has reached CRASH_LOOP_THRESHOLD.
     */
    public boolean noteEngineLaunch(Context ctx) {
        File ok = new File(getPakCacheDir(ctx), LAUNCH_OK_FILE_NAME);
        // First ever launch (lastLaunchStartedAt == 0): there is no previous
        // launch, so it cannot count against us.
        boolean lastLaunchOk = lastLaunchStartedAt == 0
                || (ok.isFile() && ok.lastModified() >= lastLaunchStartedAt);
        if (lastLaunchOk) {
            launchesSinceOk = 0;
            crashLoopVerified = false;
        } else {
            launchesSinceOk += 1;
        }
        // Set after the check, so the next launch is compared against this one.
        lastLaunchStartedAt = System.currentTimeMillis();
        save();
        return launchesSinceOk >= CRASH_LOOP_THRESHOLD;
    }

    /**
     * Read-only crash-loop detection: true if the previous launch did not reach
     * the launch_ok mark and counting it would reach CRASH_LOOP_THRESHOLD.
     */
    public boolean isCrashLoopSuspected(Context ctx) {
        // crashLoopVerified suppresses detection until a successful launch clears it in
        // noteEngineLaunch.
        if (lastLaunchStartedAt == 0 || crashLoopVerified) return false;
        File ok = new File(getPakCacheDir(ctx), LAUNCH_OK_FILE_NAME);
        boolean previousLaunchOk = ok.isFile() && ok.lastModified() >= lastLaunchStartedAt;
        // The +1 predicts noteEngineLaunch: with launchesSinceOk 1 and no fresh marker, 1 + 1 >= 2
        // gives true.
        return !previousLaunchOk && launchesSinceOk + 1 >= CRASH_LOOP_THRESHOLD;
    }

    // ----- helpers -----

    private static String readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
