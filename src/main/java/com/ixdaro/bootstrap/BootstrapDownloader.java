package com.ixdaro.bootstrap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads the build's content into the pak cache.
 * <p>
 * Protocol: fetch the build manifest, reconcile it against the local cache,
 * download missing/corrupt files in parallel with HTTP Range resume and
 * per-file progress records, and request each file from the CDN with
 * ?v=<sha1>.
 */
public final class BootstrapDownloader {
	/* Progress/callback threading:
	 * - Listener callbacks run on the worker thread started in start();
	 *   during the download phase onProgress is also invoked from the
	 *   download pool threads. Listener implementations must hop to the UI
	 *   thread themselves.
	 * - cancel() may be called from any thread: it only sets the atomic
	 *   cancelled flag. */
	public enum Stage {
		FETCH_MANIFEST, VERIFY, DOWNLOAD, FINALIZE, DONE
	}

	// Distinct, stable error codes so callers can present dedicated
	// messages instead of matching message text.
	public static final int ERROR_HASH = 1001;
	public static final int ERROR_SIZE = 1002;
	public static final int ERROR_RETRIES = 1003;
	public static final int ERROR_DISK = 1004;
	public static final int ERROR_MANIFEST = 1005;
	public static final int ERROR_HTTP = 1006;
	public static final int ERROR_IO = 1007;
	public static final int ERROR_CANCELLED = 1008;
	public static final int ERROR_NO_NETWORK = 1009;

	public interface Listener {
		void onStage(Stage stage);
		void onProgress(long bytesDone, long bytesTotal, int filesDone, int filesTotal, double bytesPerSecond, String currentFile);
		void onRetrying(int attempt, int maxAttempts, String reason);
		/** Called on a metered (cellular/capped) connection for large downloads.
		 *  Return true to proceed, false to abort. */
		boolean confirmMeteredDownload(long bytes);
		void onError(int code, String message);
		void onComplete();
	}

	private static final int BUFFER_SIZE = 256 * 1024;
	private static final long PROGRESS_INTERVAL_MS = 250L;
	private static final long SPEED_WINDOW_MS = 1500L;
	/** Keep at least this much free space beyond what the downloads need. */
	private static final long FREE_SPACE_MARGIN = 100L * 1024 * 1024;
	private final Context context;
	private final File pakCacheDir;
	private final Listener listener;
	private final boolean forceFullVerify;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private final AtomicLong bytesDone = new AtomicLong(0);
	private final AtomicInteger filesDone = new AtomicInteger(0);
	private volatile long bytesTotal = 0;
	private volatile int filesTotal = 0;
	private volatile String currentFile = "";

	private long lastProgressAt = 0;
	private long speedWindowStart = 0;
	private long speedWindowBytes = 0;
	private volatile double bytesPerSecond = 0;
	private Thread workerThread;

	public BootstrapDownloader(Context context, Listener listener, boolean forceFullVerify) {
		// Keeps the application context so the worker thread does not hold an Activity alive.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.forceFullVerify = forceFullVerify;
		this.pakCacheDir = BootstrapState.getPakCacheDir(context);
	}

	/** Starts the protocol on a worker thread. */
	public void start() {
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runProtocol();
			}
		}, "RiseBootstrap-Worker");
		workerThread.start();
	}

	public void cancel() {
		cancelled.set(true);
	}

	public boolean isCancelled() {
		return cancelled.get();
	}

	// ---------------------------------------------------------------- protocol

	private void runProtocol() {
		try {
			if (!pakCacheDir.isDirectory() && !pakCacheDir.mkdirs()) {
				throw new BootstrapException(ERROR_IO, "Cannot create " + pakCacheDir);
			}
			if (!isNetworkAvailable(context)) {
				throw new BootstrapException(ERROR_NO_NETWORK, "No network connection");
			}

			listener.onStage(Stage.FETCH_MANIFEST);
			BootstrapManifest manifest = fetchManifest();

			BootstrapState state = BootstrapState.load(context);
			// This is also true when the state has no build id, since equals() on BUILD_ID
			// handles null.
			boolean buildChanged = !BootstrapConfig.BUILD_ID.equals(state.buildId);
			// A suspected crash loop only counts for the build the state belongs to.
			boolean crashLoop = !buildChanged && state.isCrashLoopSuspected(context);
			boolean forceFull = forceFullVerify
					|| state.files.isEmpty()
					|| buildChanged
					|| crashLoop;
			if (crashLoop) {
				BootstrapLog.w("Engine did not reach init on " + (state.launchesSinceOk + 1)
						+ " consecutive launches; verifying every file once");
			}
			if (forceFull) {
				BootstrapLog.i("Full verification requested (force=" + forceFullVerify + ", buildChanged="
						+ buildChanged + ", crashLoop=" + crashLoop
						+ ", stateBuildId=" + state.buildId + ")");
			}
			if (buildChanged) {
				state.files.clear();
				state.parts.clear();
				state.buildId = BootstrapConfig.BUILD_ID;
				state.launchesSinceOk = 0;
				state.lastLaunchStartedAt = 0L;
				state.crashLoopVerified = false;
				state.contentComplete = false;
			}

			cleanupStrayFiles(manifest);

			listener.onStage(Stage.VERIFY);
			List<BootstrapManifest.Entry> missing = planDownloads(manifest, state, forceFull);
			// Publish the VERIFY-phase totals (bytes already verified) so the
			// first visible progress isn't zero.
			reportProgress(true);

			// The suspected crash loop has now had its full verification.
			if (crashLoop) {
				state.crashLoopVerified = true;
			}
			// Content is complete only if the verify pass found everything
			// already on disk; otherwise it stays false until finalize.
			state.contentComplete = missing.isEmpty();
			// Persist the verification results before the network phase.
			state.save();

			long downloadTotal = 0;
			for (BootstrapManifest.Entry entry : missing) {
				// Only bytes not already in a partial are counted: a 10 MiB file with a 4 MiB part
				// adds 6 MiB. max() keeps the term from going negative.
				downloadTotal += Math.max(0L, entry.fileSize - partFile(entry).length());
			}
			BootstrapLog.i("Plan: " + missing.size() + "/" + manifest.entries.size()
					+ " files, " + downloadTotal + " bytes to download");

			if (!missing.isEmpty()) {
				checkFreeSpace(downloadTotal);
				// The metered prompt appears only above 50 MiB (52,428,800 bytes). Smaller plans
				// proceed without asking.
				if (downloadTotal > BootstrapConfig.METERED_WARN_MB * 1024L * 1024 && isMeteredNetwork() && !listener.confirmMeteredDownload(downloadTotal)) {
					throw new BootstrapException(ERROR_CANCELLED, "Metered download declined");
				}

				listener.onStage(Stage.DOWNLOAD);
				downloadAll(missing, state, downloadTotal);
				reportProgress(true);
			}

			listener.onStage(Stage.FINALIZE);
			state.buildId = BootstrapConfig.BUILD_ID;
			state.contentComplete = true;
			// A failed final save is reported as ERROR_IO instead of DONE.
			if (!state.save()) {
				throw new BootstrapException(ERROR_IO, "Cannot write bootstrap state");
			}
			listener.onStage(Stage.DONE);
			listener.onComplete();
		} catch (BootstrapException e) {
			BootstrapLog.e("Bootstrap failed [" + e.code + "]: " + e.getMessage());
			listener.onError(e.code, e.getMessage());
		} catch (Throwable t) {
			BootstrapLog.e("Bootstrap crashed", t);
			listener.onError(ERROR_IO, String.valueOf(t));
		}
	}

	// --------------------------------------------------------------- manifest

	private BootstrapManifest fetchManifest() throws BootstrapException {
		String lastError = "no CDN configured";
		int attempts = BootstrapConfig.MANIFEST_RETRIES;
		for (int attempt = 0; attempt < attempts; attempt++) {
			for (String cdn : BootstrapConfig.CDN_BASE_URLS) {
				throwIfCancelled();
				String url = joinUrl(joinUrl(normalizeUrl(cdn), BootstrapConfig.BUILD_ID), "BuildManifest-Android.txt");
				url = cacheBust(url);
				try {
					BootstrapLog.i("Fetching manifest " + url);
					String text = httpGetText(url, BootstrapConfig.TIMEOUT_SECONDS * 1000);
					BootstrapManifest manifest = BootstrapManifest.parse(text);
					for (BootstrapManifest.Entry entry : manifest.entries) {
						// Both the name and its .part sibling must resolve inside the cache dir,
						// so a name like "../x.pak" is rejected. The IOException is caught below
						// and counts as a failed try on this CDN.
						if (!isInsideCacheDir(entry.fileName) || !isInsideCacheDir(entry.fileName + PART_SUFFIX)) {
							throw new IOException("Invalid file name in manifest: " + entry.fileName);
						}
					}
					String manifestId = manifest.getBuildId();
					// A differing build id is only logged; the manifest is still used.
					if (manifestId != null && !manifestId.equals(BootstrapConfig.BUILD_ID)) {
						BootstrapLog.w("Manifest $BUILD_ID '" + manifestId + "' differs from app build id '" + BootstrapConfig.BUILD_ID + "'");
					}
					BootstrapLog.i("Manifest OK: " + manifest.entries.size() + " entries, "
							+ manifest.getTotalBytes() + " bytes");
					return manifest;
				} catch (Exception e) {
					lastError = url + ": " + e.getMessage();
					BootstrapLog.w("Manifest attempt " + (attempt + 1) + " failed: " + lastError);
				}
			}
			// Checked only after every CDN has failed in this attempt, so losing the network ends
			// retries with ERROR_NO_NETWORK instead of waiting through backoff.
			if (!isNetworkAvailable(context)) {
				throw new BootstrapException(ERROR_NO_NETWORK, "No network connection");
			}
			// There is no backoff after the last attempt. With an empty CDN list, every attempt
			// fails at once and the error stays "no CDN configured".
			if (attempt + 1 < attempts) {
				listener.onRetrying(attempt + 1, attempts, lastError);
				sleepBackoff(attempt);
			}
		}
		throw new BootstrapException(ERROR_MANIFEST, lastError);
	}

	// -------------------------------------------------------------- cleanup

	/**
	 * Deletes files the manifest no longer references (including leftover
	 * .part.* files and the legacy PrePaks directory) so removed chunks can't
	 * accumulate forever. Only called after a successful manifest fetch, so a
	 * CDN outage can never trigger deletion.
	 */
	private void cleanupStrayFiles(BootstrapManifest manifest) {
		Set<String> keep = new HashSet<>();
		for (BootstrapManifest.Entry entry : manifest.entries) {
			keep.add(entry.fileName);
			keep.add(entry.fileName + PART_SUFFIX);
		}
		// These bookkeeping files are not in the manifest and would otherwise be deleted as
		// strays.
		keep.add(BootstrapState.STATE_FILE_NAME);
		keep.add(BootstrapState.STATE_FILE_NAME + ".tmp");
		keep.add(BootstrapState.LAUNCH_OK_FILE_NAME);

		File[] children = pakCacheDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!keep.contains(child.getName())) {
					BootstrapLog.i("Deleting stray " + child.getName());
					deleteRecursive(child);
				}
			}
		}

		// Legacy PrePaks folder next to the pak cache.
		File dataPath = pakCacheDir.getParentFile();
		if (dataPath != null) {
			File legacy = new File(dataPath, "PrePaks");
			if (legacy.isDirectory()) {
				BootstrapLog.i("Deleting legacy PrePaks folder");
				deleteRecursive(legacy);
			}
		}
	}

	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		if (!file.delete()) {
			BootstrapLog.w("Could not delete " + file);
		}
	}

	// ---------------------------------------------------------------- verify

	private List<BootstrapManifest.Entry> planDownloads(
			BootstrapManifest manifest, BootstrapState state, boolean forceFull) throws BootstrapException {
		List<BootstrapManifest.Entry> missing = new ArrayList<>();
		// Counters restart on each run. bytesTotal covers the whole manifest, so files that are
		// already valid count toward bytesDone.
		filesTotal = manifest.entries.size();
		filesDone.set(0);
		bytesDone.set(0);
		bytesTotal = manifest.getTotalBytes();

		Set<String> manifestFiles = new HashSet<>();
		for (BootstrapManifest.Entry entry : manifest.entries) {
			manifestFiles.add(entry.fileName);
		}
		// Drops records for files the manifest no longer lists.
		state.parts.keySet().retainAll(manifestFiles);
		state.files.keySet().retainAll(manifestFiles);

		for (BootstrapManifest.Entry entry : manifest.entries) {
			throwIfCancelled();
			File cacheFile = new File(pakCacheDir, entry.fileName);
			boolean valid = false;
			// A wrong size fails without hashing. The hash is only computed when forceFull is set
			// or the recorded fingerprint does not match.
			if (cacheFile.isFile() && cacheFile.length() == entry.fileSize) {
				if (!forceFull && state.isRecordedUnchanged(cacheFile, entry.sha1)) {
					// Verified earlier and unchanged since: trust it as-is.
					valid = true;
				} else if (entry.sha1 == null) {
					// Without a hash, size-correct is the best heuristic.
					// Record the fingerprint so later launches trust it.
					valid = true;
					state.recordFile(cacheFile, null);
				} else {
					currentFile = entry.fileName;
					String cached = sha1Of(cacheFile);
					valid = entry.sha1.equalsIgnoreCase(cached);
					if (valid) {
						state.recordFile(cacheFile, entry.sha1);
					} else {
						BootstrapLog.w("Hash mismatch for " + entry.fileName
								+ " (expected " + entry.sha1 + ", got " + cached + "), re-downloading");
					}
				}
			}

			if (valid) {
				state.parts.remove(entry.fileName);
				bytesDone.addAndGet(entry.fileSize);
				filesDone.incrementAndGet();
			} else {
				// Re-download: drop any unverified state and cached copy,
				// then keep or discard the partial download depending on
				// whether it matches the sha1 of the version we're fetching.
				state.files.remove(entry.fileName);
				// The invalid copy is removed before downloading, so only a verified download ever
				// sits under the final name.
				if (cacheFile.exists() && !cacheFile.delete()) {
					throw new BootstrapException(ERROR_IO, "Cannot delete " + cacheFile);
				}
				File part = partFile(entry);
				if (part.isFile() && !isPartResumable(state, entry, part)) {
					BootstrapLog.i("Discarding stale partial " + part.getName());
					part.delete();
				}
				// A partial longer than the file can never complete correctly.
				if (part.isFile() && part.length() > entry.fileSize) {
					part.delete();
				}
				// Remembers which sha1 this partial belongs to, so a later run can tell whether it
				// may be resumed.
				state.parts.put(entry.fileName, entry.sha1);
				// A kept partial counts as done. This matches downloadTotal in runProtocol, which
				// subtracts the partial from the file size.
				bytesDone.addAndGet(part.isFile() ? part.length() : 0);
				missing.add(entry);
			}
			reportProgress(false);
		}
		return missing;
	}

	/** A partial download can only be resumed if we know it matches the expected chunk. */
	private static boolean isPartResumable(BootstrapState state, BootstrapManifest.Entry entry, File part) {
		// An untracked partial is resumable only when the entry has no sha1. A tracked one is
		// resumable when both sha1s are null or they match ignoring case. If exactly one of them
		// is null, it is never resumed.
		if (!state.parts.containsKey(entry.fileName)) {
			// Untracked partial: without hash metadata we can't tell which
			// version it belongs to.
			return entry.sha1 == null;
		}
		String recorded = state.parts.get(entry.fileName);
		if (entry.sha1 == null || recorded == null) {
			return entry.sha1 == null && recorded == null;
		}
		return recorded.equalsIgnoreCase(entry.sha1);
	}

	private void checkFreeSpace(long downloadTotal) throws BootstrapException {
		try {
			StatFs stat = new StatFs(pakCacheDir.getPath());
			long available = stat.getAvailableBytes();
			// For example, a 300 MiB plan needs at least 400 MiB available.
			if (available < downloadTotal + FREE_SPACE_MARGIN) {
				throw new BootstrapException(ERROR_DISK, "Need "
						+ formatBytes(downloadTotal + FREE_SPACE_MARGIN) + ", available " + formatBytes(available));
			}
		} catch (IllegalArgumentException e) {
			BootstrapLog.w("StatFs failed: " + e.getMessage());
		}
	}

	/** True if the active network has internet capability; assumes true when
	 *  connectivity can't be determined. */
	static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return true;
			// No active network means offline. A missing ConnectivityManager, missing
			// capabilities, or an exception all count as online, so a download is still tried.
			Network network = cm.getActiveNetwork();
			if (network == null) return false;
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			return caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		} catch (Exception e) {
			return true;
		}
	}

	private boolean isMeteredNetwork() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm != null && cm.isActiveNetworkMetered();
		} catch (Exception e) {
			return false;
		}
	}

	// -------------------------------------------------------------- download

	private void downloadAll(final List<BootstrapManifest.Entry> missing, final BootstrapState state, long downloadTotal)
			throws BootstrapException {
		// Runs up to three downloads in parallel, never with more threads than files.
		int threads = Math.max(1, Math.min(BootstrapConfig.PARALLEL_DOWNLOADS, missing.size()));
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		List<Future<BootstrapException>> futures = new ArrayList<>();
		// The speed window restarts here so time spent verifying does not dilute the first speed
		// reading.
		speedWindowStart = System.currentTimeMillis();
		speedWindowBytes = 0;
		try {
			for (final BootstrapManifest.Entry entry : missing) {
				// The task returns its error instead of throwing it, so the collection loop can
				// tell a real failure apart from the cancellations it causes in siblings.
				futures.add(pool.submit(new Callable<BootstrapException>() {
					@Override
					public BootstrapException call() {
						try {
							downloadWithRetries(entry);
							// Pool threads share state, so recording and saving happen under its
							// lock. Saving after each file keeps finished files recorded even if a
							// later one fails.
							synchronized (state) {
								state.recordFile(new File(pakCacheDir, entry.fileName), entry.sha1);
								state.parts.remove(entry.fileName);
								state.save();
							}
							filesDone.incrementAndGet();
							reportProgress(false);
							return null;
						} catch (BootstrapException e) {
							// Setting the shared flag stops sibling downloads at their next
							// cancellation check. After any failure, isCancelled() also reports
							// true.
							cancelled.set(true);
							return e;
						}
					}
				}));
			}
			BootstrapException firstError = null;
			for (Future<BootstrapException> future : futures) {
				try {
					BootstrapException error = future.get();
					if (error != null && firstError == null) {
						firstError = error;
					}
				} catch (Exception e) {
					if (firstError == null) {
						firstError = new BootstrapException(ERROR_IO, String.valueOf(e.getCause() != null ? e.getCause() : e));
					}
				}
			}
			if (firstError != null) {
				// Prefer a real failure over cancellation noise from siblings.
				if (firstError.code == ERROR_CANCELLED) {
					// Every future has completed by now, so these get() calls return at once.
					for (Future<BootstrapException> future : futures) {
						try {
							BootstrapException error = future.get();
							if (error != null && error.code != ERROR_CANCELLED) {
								firstError = error;
								break;
							}
						} catch (Exception ignored) {
						}
					}
				}
				throw firstError;
			}
		} finally {
			// Releases the pool threads, including when an error is being thrown.
			pool.shutdownNow();
		}
	}

	private void downloadWithRetries(BootstrapManifest.Entry entry) throws BootstrapException {
		String lastError = "";
		boolean lastOffline = false;
		int lastCode = ERROR_RETRIES;
		for (int attempt = 0; attempt < BootstrapConfig.FILE_RETRIES; attempt++) {
			throwIfCancelled();
			// The assignment is part of the test. An offline attempt skips every CDN but still
			// backs off. If the last attempt was offline, the final code is ERROR_NO_NETWORK;
			// else a last hash or size failure keeps its code, and any other is ERROR_RETRIES.
			if (lastOffline = !isNetworkAvailable(context)) {
				lastError = "No network connection";
				BootstrapLog.w(entry.fileName + " attempt " + (attempt + 1) + " skipped: offline");
			} else {
				for (String cdn : BootstrapConfig.CDN_BASE_URLS) {
					throwIfCancelled();
					String url = joinUrl(joinUrl(normalizeUrl(cdn), BootstrapConfig.BUILD_ID), entry.relativeUrl);
					if (entry.sha1 != null) {
						// Content-addressed cache-buster.
						url += (url.indexOf('?') >= 0 ? "&" : "?") + "v=" + entry.sha1.toLowerCase(Locale.ROOT);
					}
					try {
						downloadOnce(entry, url);
						return;
					} catch (BootstrapException e) {
						if (e.code == ERROR_CANCELLED) {
							throw e;
						}
						lastError = e.getMessage();
						lastCode = e.code == ERROR_HASH || e.code == ERROR_SIZE ? e.code : ERROR_RETRIES;
						BootstrapLog.w(entry.fileName + " attempt " + (attempt + 1) + " failed: " + lastError);
						// A hash or size failure means the partial itself is bad. It is removed so
						// the next CDN does not resume from it.
						if (e.code == ERROR_HASH || e.code == ERROR_SIZE) {
							discardPart(entry);
						}
					}
				}
			}
			if (attempt + 1 < BootstrapConfig.FILE_RETRIES) {
				listener.onRetrying(attempt + 1, BootstrapConfig.FILE_RETRIES, entry.fileName + ": " + lastError);
				sleepBackoff(attempt);
			}
		}
		throw new BootstrapException(lastOffline ? ERROR_NO_NETWORK : lastCode,
				entry.fileName + ": " + lastError);
	}

	/** Removes a corrupt/oversized partial so the next attempt doesn't reuse it. */
	private void discardPart(BootstrapManifest.Entry entry) {
		File part = partFile(entry);
		if (!part.exists()) return;
		long removed = part.length();
		if (part.delete()) {
			// These bytes were already counted as done, so they are subtracted to keep them from
			// being counted twice when refetched.
			bytesDone.addAndGet(-removed);
		}
	}

	/**
	 * Downloads one chunk to its .part file with HTTP Range resume, verifies
	 * size and sha1, then moves it into the cache. Server oddities
	 * (200 instead of 206, oversized body) fall back to a fresh download.
	 */
	private void downloadOnce(BootstrapManifest.Entry entry, String url) throws BootstrapException {
		File part = partFile(entry);
		File target = new File(pakCacheDir, entry.fileName);
		long offset = part.isFile() ? part.length() : 0;
		if (offset > entry.fileSize) {
			discardPart(entry);
			offset = 0;
		}

		MessageDigest digest = newSha1();
		if (offset > 0) {
			currentFile = entry.fileName;
			// The resumed prefix is hashed first, so after the read loop the digest covers the
			// whole file and not only the bytes fetched now.
			hashInto(digest, part, offset);
		}

		HttpURLConnection connection = null;
		try {
			connection = open(url, BootstrapConfig.TIMEOUT_SECONDS * 1000);
			// No auto-decompression: the manifest sizes are of stored bytes.
			connection.setRequestProperty("Accept-Encoding", "identity");
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			// ERROR_SIZE is used because downloadWithRetries discards the partial on that code, so
			// the next try starts clean.
			if (code == 416) {
				// Our partial doesn't fit the chunk; restart clean.
				throw new BootstrapException(ERROR_SIZE, "Range not satisfiable, restarting");
			}
			// A 200 reply to a Range request carries the full body. The partial and its prefix
			// hash are dropped, and writing restarts at byte 0.
			if (code == 200 && offset > 0) {
				// The server ignored Range: this body replaces the partial.
				discardPart(entry);
				offset = 0;
				digest = newSha1();
			} else if (code != 206 && code != 200) {
				throw new BootstrapException(ERROR_HTTP, "HTTP " + code + " for " + url);
			}

			currentFile = entry.fileName;
			InputStream in = connection.getInputStream();
			RandomAccessFile out = new RandomAccessFile(part, "rw");
			try {
				out.seek(offset);
				byte[] buffer = new byte[BUFFER_SIZE];
				long received = offset;
				int read;
				while ((read = in.read(buffer)) > 0) {
					// Checked once per buffer, so cancellation takes effect within one read.
					if (cancelled.get()) {
						throw new BootstrapException(ERROR_CANCELLED, "Cancelled");
					}
					out.write(buffer, 0, read);
					digest.update(buffer, 0, read);
					received += read;
					// This check runs after the write, so an oversized part can exist briefly. The
					// ERROR_SIZE it raises makes the caller delete that part.
					if (received > entry.fileSize) {
						throw new BootstrapException(ERROR_SIZE, "Server sent more than " + entry.fileSize + " bytes");
					}
					addBytes(read);
				}
				if (received != entry.fileSize) {
					throw new BootstrapException(ERROR_SIZE, "Incomplete: " + received + "/" + entry.fileSize);
				}
			} finally {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		} catch (IOException e) {
			throw new BootstrapException(ERROR_HTTP, e.getMessage() == null ? String.valueOf(e) : e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Verify the whole file (resumed prefix already hashed via `digest`),
		// then promote the .part file to its final name.
		if (entry.sha1 != null) {
			String actual = toHex(digest.digest());
			if (!entry.sha1.equalsIgnoreCase(actual)) {
				throw new BootstrapException(ERROR_HASH, "SHA1 mismatch (expected " + entry.sha1 + ", got " + actual + ")");
			}
		}
		// The old file is removed first because File.renameTo is not guaranteed to replace an
		// existing target.
		if (target.exists() && !target.delete()) {
			throw new BootstrapException(ERROR_IO, "Cannot replace " + target);
		}
		if (!part.renameTo(target)) {
			throw new BootstrapException(ERROR_IO, "Cannot rename " + part + " to " + target);
		}
		BootstrapLog.i("Downloaded " + entry.fileName + " (" + entry.fileSize + " bytes)");
	}

	private File partFile(BootstrapManifest.Entry entry) {
		return new File(pakCacheDir, entry.fileName + PART_SUFFIX);
	}

	/** True if the name resolves to a path below the pak cache directory. */
	private boolean isInsideCacheDir(String fileName) throws IOException {
		if (fileName == null) {
			return false;
		}
		// The trailing separator keeps a sibling directory whose name merely starts with the cache
		// dir's name from passing. A name that resolves to the cache dir itself also fails.
		String base = pakCacheDir.getCanonicalPath() + File.separator;
		String path = new File(pakCacheDir, fileName).getCanonicalPath();
		return path.startsWith(base);
	}

	private void addBytes(long count) {
		bytesDone.addAndGet(count);
		synchronized (this) {
			speedWindowBytes += count;
		}
		reportProgress(false);
	}

	private void reportProgress(boolean force) {
		long now = System.currentTimeMillis();
		synchronized (this) {
			long window = now - speedWindowStart;
			// Speed is averaged over windows of at least 1.5 s. For example, 3,000,000 bytes in
			// 1,500 ms gives 2,000,000 B/s. Between windows the last value is repeated.
			if (window >= SPEED_WINDOW_MS) {
				bytesPerSecond = speedWindowBytes * 1000.0 / window;
				speedWindowStart = now;
				speedWindowBytes = 0;
			}
			// Unforced reports are throttled to one per 250 ms across all threads. The listener is
			// called outside the lock.
			if (!force && now - lastProgressAt < PROGRESS_INTERVAL_MS) {
				return;
			}
			lastProgressAt = now;
		}
		listener.onProgress(bytesDone.get(), bytesTotal, filesDone.get(), filesTotal, bytesPerSecond, currentFile);
	}

	private static final String PART_SUFFIX = ".part";

	// ---------------------------------------------------------------- helpers

	private void throwIfCancelled() throws BootstrapException {
		if (cancelled.get()) {
			throw new BootstrapException(ERROR_CANCELLED, "Cancelled");
		}
	}

	private static void sleepBackoff(int attempt) {
		try {
			// Delays are 1, 2 and 4 s, then 8 s for attempt 3 and later. The shift is capped at 3,
			// so the 10 s cap is never reached.
			long delay = Math.min(10000L, 1000L * (1L << Math.min(attempt, 3)));
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, for example after shutdownNow(), so later blocking
			// calls still see it.
			Thread.currentThread().interrupt();
		}
	}

	static String normalizeUrl(String base) {
		String url = base.trim();
		// Protocol-less hosts (e.g. "cdn.example") default to HTTPS,
		// except plain-HTTP hosts (loopback / IP addresses).
		if (!url.contains("://")) {
			url = (isPlainHttpHost(url) ? "http://" : "https://") + url;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** True for hosts that are plain HTTP by default (localhost / dotted-quad
	 *  IPs). */
	static boolean isPlainHttpHost(String urlWithoutScheme) {
		String host = urlWithoutScheme;
		int slash = host.indexOf('/');
		if (slash >= 0) {
			host = host.substring(0, slash);
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		if (host.equalsIgnoreCase("localhost")) {
			return true;
		}
		// Only the digit pattern is checked, not the 0–255 range of each group.
		return host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
	}

	static String cacheBust(String url) {
		// A fresh timestamp query makes each manifest request unique to intermediate caches.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + "t=" + System.currentTimeMillis();
	}

	private static String joinUrl(String base, String relative) {
		// Exactly one slash joins the parts, so ("a/b", "/c") gives "a/b/c".
		String rel = relative.startsWith("/") ? relative.substring(1) : relative;
		return (base.endsWith("/") ? base : base + "/") + rel;
	}

	static HttpURLConnection open(String url, int timeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		connection.setRequestProperty("User-Agent", "RiseBootstrap/" + BootstrapConfig.BUILD_ID + " (Android)");
		return connection;
	}

	static String httpGetText(String url, int timeoutMs) throws IOException {
		HttpURLConnection connection = open(url, timeoutMs);
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Pragma", "no-cache");
		try {
			int code = connection.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = in.read(chunk)) > 0) {
					buffer.write(chunk, 0, read);
				}
				return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static MessageDigest newSha1() throws BootstrapException {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			throw new BootstrapException(ERROR_IO, "SHA-1 unavailable");
		}
	}

	private void hashInto(MessageDigest digest, File file, long count) throws BootstrapException {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long remaining = count;
				// A file shorter than count stops at end of file without an error, and the digest
				// then covers only what was read.
				while (remaining > 0) {
					if (cancelled.get()) {
						throw new BootstrapException(ERROR_CANCELLED, "Cancelled");
					}
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					if (read <= 0) {
						break;
					}
					digest.update(buffer, 0, read);
					remaining -= read;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new BootstrapException(ERROR_IO, "Cannot read " + file + ": " + e.getMessage());
		}
	}

	private String sha1Of(File file) throws BootstrapException {
		MessageDigest digest = newSha1();
		hashInto(digest, file, file.length());
		return toHex(digest.digest());
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Produces upper-case hex. Every sha1 comparison here ignores case.
			sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static String formatBytes(long bytes) {
		// Units are binary, so 1 MB here is 1,048,576 bytes. MB and KB values are rounded to whole
		// numbers.
		if (bytes >= 1024L * 1024 * 1024) {
			return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
		}
		if (bytes >= 1024L * 1024) {
			return String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024));
		}
		if (bytes >= 1024) {
			return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
		}
		return bytes + " B";
	}

	/** Formats a byte/s speed as SI bits/second (Mbit/s, Gbit/s) — network throughput. */
	public static String formatSpeed(double bytesPerSecond) {
		// Uses SI units on bits, so 1,250,000 B/s shows as "10.0 Mbit/s". Below 1 Mbit/s, whole
		// Kbit/s are shown.
		double bits = bytesPerSecond * 8;
		if (bits >= 1e9) {
			return String.format(Locale.ROOT, "%.1f Gbit/s", bits / 1e9);
		}
		if (bits >= 1e6) {
			return String.format(Locale.ROOT, "%.1f Mbit/s", bits / 1e6);
		}
		return String.format(Locale.ROOT, "%.0f Kbit/s", bits / 1e3);
	}

	public static final class BootstrapException extends Exception {
		public final int code;

		public BootstrapException(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
