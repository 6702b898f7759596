/*
 * Shows a web page in a bottom sheet layered over the current Activity's window, then removes it
 * and tells native code when the user leaves. openUrl hops to the UI thread, tears down any
 * earlier sheet, builds the scrim, header, progress bar and WebView, forces portrait and polls
 * until the display is portrait before sliding the sheet up. Closing runs the same path in
 * reverse: the sheet slides down, the scrim goes opaque, the saved orientation is reapplied, the
 * code polls for landscape, then the views and WebView are destroyed. All state is static and
 * shared, and the two in-progress flags keep open and close from overlapping.
 */
package com.ixdaro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epicgames.unreal.Logger;

/**
 * A bottom-sheet slide-up overlay that presents a native Android WebView over the
 * UE Activity. It leaves the game process untouched so the user can return
 * without losing game state.
 *
 * A single instance exists at a time. Calls to {@link #openUrl} while the overlay
 * is open tear down the existing overlay and build a fresh one.
 *
 * Game is forced to portrait while the sheet is visible. The reveal and hide
 * animations are gated on the device's actual orientation reaching the expected
 * state — they poll the display metrics every {@link #SETTLE_POLL_MS} ms and fire
 * only once the rotation has physically completed (or {@link #SETTLE_TIMEOUT_MS}
 * elapses), so the slide never plays over a half-rotated screen.
 */
public class MobileWebViewOverlay {

	private static final Logger Log = new Logger("UE", "MobileWebViewOverlay");

	/**
	 * With a 600 ms cap, a settle wait gives up when waited reaches 608 (38 × 16), so it makes at
	 * most 38 delayed polls.
	 */
	private static final int SETTLE_POLL_MS = 16;
	private static final int SETTLE_TIMEOUT_MS = 600;

	private static final int ANIM_REVEAL_MS = 300;
	private static final int ANIM_HIDE_MS = 200;
	/**
	 * Half-black scrim while browsing; it is fully opaque during the prepare and hide phases.
	 */
	private static final float SCRIM_ALPHA_BROWSING = 0.5f;

	/**
	 * These statics hold the single live overlay and are only touched on the UI thread;
	 * removeOverlayImmediately nulls them all.
	 */
	private static Activity currentActivity = null;
	private static FrameLayout overlayRoot = null;
	private static LinearLayout sheetContainer = null;
	private static WebView currentWebView = null;
	private static View scrimView = null;
	/**
	 * True from build until revealContent runs; while set, beginClose and the back/close paths are
	 * ignored.
	 */
	private static boolean openInProgress = false;
	/**
	 * True from beginClose until teardown, so repeated close requests start only one hide
	 * sequence.
	 */
	private static boolean closeInProgress = false;
	/**
	 * Orientation reapplied on close, captured at open time by resolveRestoreOrientation.
	 */
	private static int restoreOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	/**
	 * Rejects a null or empty URL and non-Activity contexts, then runs the build on the UI thread;
	 * exceptions there are logged, not rethrown to the caller.
	 */
	public static void openUrl(Context context, final String url) {
		if (context == null || url == null || url.isEmpty()) {
			Log.error("openUrl: invalid context or URL");
			return;
		}
		if (!(context instanceof Activity)) {
			Log.error("openUrl: context is not an Activity");
			return;
		}
		final Activity activity = (Activity) context;
		activity.runOnUiThread(() -> {
			try {
				openUrlOnUiThread(activity, url);
			} catch (Exception e) {
				Log.error("openUrl: " + e.getMessage());
				e.printStackTrace();
			}
		});
	}

	public static void closeOverlay() {
		// Reading the field once keeps the null check and the call on the same reference; with no
		// overlay open this does nothing.
		Activity activity = currentActivity;
		if (activity != null) {
			activity.runOnUiThread(MobileWebViewOverlay::beginClose);
		}
	}

	/**
	 * Reports false while opening or closing, so it is true only for a fully revealed, attached
	 * sheet.
	 */
	public static boolean isOverlayVisible() {
		return overlayRoot != null && overlayRoot.isAttachedToWindow() && !closeInProgress && !openInProgress;
	}

	// ========== Internal (UI thread only) ==========

	private static void openUrlOnUiThread(Activity activity, String url) {
		// Tear down any leftover instance synchronously (no chance of stacking). A sheet that
		// replaces one still shown keeps the orientation saved before the first.
		boolean replacing = overlayRoot != null;
		removeOverlayImmediately(false);

		// Reset after the teardown above, because removeOverlayImmediately clears both flags and
		// the activity.
		currentActivity = activity;
		closeInProgress = false;
		openInProgress = true;

		// Cache the user's orientation preference, then bring scrim up faster than
		// the rotation to prevent a flash of landscape content.
		int saved = activity.getRequestedOrientation();
		// Saved before requesting portrait below, since after that call getRequestedOrientation
		// would return portrait.
		if (!replacing) restoreOrientation = resolveRestoreOrientation(activity, saved);

		String domain = extractDomain(url);
		// Adding to the decor view puts the overlay above all of the Activity's content, including
		// the game surface.
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

		overlayRoot = new FrameLayout(activity) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Back is consumed on both down and up, but acts only on up, so one press makes
				// one step: page history first, then close.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (currentWebView != null && currentWebView.canGoBack()) {
							currentWebView.goBack();
						} else {
							beginClose();
						}
					}
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		overlayRoot.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		overlayRoot.setFocusable(true);
		overlayRoot.setFocusableInTouchMode(true);
		// Consume taps anywhere that aren't the scrim or close button so they don't
		// leak through to the game layer below.
		overlayRoot.setClickable(true);

		// Scrim: black at full opacity during preparing (so the rotation never shows
		// game content), then animates to half-alpha once the reveal animation starts.
		scrimView = new View(activity);
		scrimView.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		scrimView.setBackgroundColor(Color.BLACK);
		scrimView.setAlpha(1f);
		overlayRoot.addView(scrimView);

		sheetContainer = new LinearLayout(activity);
		sheetContainer.setOrientation(LinearLayout.VERTICAL);
		sheetContainer.setClickable(true);
		FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);
		// The 24 dp top margin leaves a strip of scrim above the sheet; tapping it closes once the
		// scrim listener is set.
		sheetParams.topMargin = dpToPx(activity, 24);
		sheetContainer.setLayoutParams(sheetParams);

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.parseColor("#FAFAFA"));
		float r = dpToPx(activity, 16);
		// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the top corners are rounded.
		bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
		sheetContainer.setBackground(bg);
		sheetContainer.setElevation(dpToPx(activity, 8));

		LinearLayout header = createHeader(activity, domain);
		sheetContainer.addView(header);

		ProgressBar progressBar = createProgressBar(activity);
		sheetContainer.addView(progressBar);

		currentWebView = createWebView(activity, progressBar);
		sheetContainer.addView(currentWebView);

		// Sheet starts hidden; reveal is gated on the rotation settling.
		sheetContainer.setAlpha(0f);
		overlayRoot.addView(sheetContainer);
		decorView.addView(overlayRoot);
		// Focus is needed for dispatchKeyEvent above to receive the Back key.
		overlayRoot.requestFocus();

		// Loading starts while the sheet is still invisible, so the page can load during the
		// rotation wait.
		currentWebView.loadUrl(url);

		// Force portrait and wait for the rotation to actually complete.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		waitForPortrait(activity, 0);

		Log.debug("Overlay: opening " + url);
	}

	/**
	 * Polls {@link #isPortrait(Activity)} every {@link #SETTLE_POLL_MS} ms; reveals
	 * the sheet once portrait is confirmed or {@link #SETTLE_TIMEOUT_MS} elapses.
	 */
	private static void waitForPortrait(final Activity activity, final int waited) {
		// Stops the poll chain if the overlay was torn down or the reveal already happened.
		if (overlayRoot == null || !openInProgress) return;
		if (isPortrait(activity) || waited >= SETTLE_TIMEOUT_MS) {
			revealContent(activity);
		} else {
			overlayRoot.postDelayed(
				() -> waitForPortrait(activity, waited + SETTLE_POLL_MS),
				SETTLE_POLL_MS
			);
		}
	}

	/** Plays the slide-up + scrim-fade reveal animations after the rotation settles. */
	private static void revealContent(Activity activity) {
		if (overlayRoot == null) return;
		// Clearing the flag here is what first lets beginClose act.
		openInProgress = false;
		// Allow scrim/view interactions now that the sheet is up.
		scrimView.animate()
			.alpha(SCRIM_ALPHA_BROWSING)
			.setDuration(ANIM_REVEAL_MS)
			.start();
		scrimView.setOnClickListener(v -> beginClose());
		if (sheetContainer != null) {
			// The slide starts one full display height below, measured after rotation so it uses
			// portrait height.
			int h = activity.getResources().getDisplayMetrics().heightPixels;
			sheetContainer.setAlpha(1f);
			sheetContainer.setTranslationY(h);
			sheetContainer.animate()
				.translationY(0f)
				.setDuration(ANIM_REVEAL_MS)
				.start();
		}
	}

	/**
	 * Starts the hide animations and waits for both the slide-down and the
	 * landscape rotation to complete before tearing down. Idempotent.
	 */
	private static void beginClose() {
		// Ignored while opening, already closing or with nothing shown, which makes repeated taps
		// and Back presses harmless.
		if (closeInProgress || openInProgress || overlayRoot == null) return;
		closeInProgress = true;

		Activity activity = currentActivity;
		if (activity == null) {
			// Without an activity there is nothing to rotate back, so teardown happens at once,
			// still notifying native code.
			removeOverlayImmediately(true);
			return;
		}

		// Falls back to 1000 px when the sheet has no measured height yet, so it still slides off
		// screen.
		int h = sheetContainer != null ? sheetContainer.getHeight() : 1000;
		if (h <= 0) h = 1000;

		if (sheetContainer != null) {
			sheetContainer.animate()
				.translationY(h)
				.setDuration(ANIM_HIDE_MS)
				.start();
		}
		if (scrimView != null) {
			// Dropping the listener stops a second scrim tap during the hide.
			scrimView.setOnClickListener(null);
			// The scrim returns to opaque black before the rotation back so the half-rotated game
			// never shows; its end action drives the rest of the teardown.
			scrimView.animate()
				.alpha(1f)
				.setDuration(ANIM_HIDE_MS)
				.withEndAction(() -> onHideAnimationDone(activity))
				.start();
		} else {
			onHideAnimationDone(activity);
		}
	}

	/**
	 * Runs after the hide animation; a failure to set the orientation is logged and the landscape
	 * wait still runs, so teardown still happens.
	 */
	private static void onHideAnimationDone(Activity activity) {
		try {
			activity.setRequestedOrientation(restoreOrientation);
		} catch (Exception e) {
			Log.error("restoreOrientation: " + e.getMessage());
		}
		waitForLandscape(activity, 0);
	}

	private static void waitForLandscape(Activity activity, int waited) {
		// Stops the poll chain if the overlay was torn down or a new sheet opened over the close.
		if (overlayRoot == null || !closeInProgress) return;
		// Tears down once width exceeds height or after the timeout, even if the restored
		// orientation never makes the display landscape.
		if (isLandscape(activity) || waited >= SETTLE_TIMEOUT_MS) {
			removeOverlayImmediately(true);
		} else {
			overlayRoot.postDelayed(
				() -> waitForLandscape(activity, waited + SETTLE_POLL_MS),
				SETTLE_POLL_MS
			);
		}
	}

	/**
	 * notifyNative is false when openUrl replaces an old sheet, so native code hears only about
	 * real closes.
	 */
	private static void removeOverlayImmediately(boolean notifyNative) {
		if (overlayRoot != null) {
			ViewGroup parent = (ViewGroup) overlayRoot.getParent();
			if (parent != null) {
				parent.removeView(overlayRoot);
			}
		}
		// Cancelling drops a running hide's end action, so it cannot close a sheet opened since.
		if (scrimView != null) scrimView.animate().cancel();
		overlayRoot = null;
		sheetContainer = null;
		scrimView = null;
		openInProgress = false;
		closeInProgress = false;
		cleanupWebView();
		// Checked before currentActivity is cleared below; if nothing was open, no notification is
		// sent.
		if (notifyNative && currentActivity != null) {
			notifyNativeOverlayClosed();
		}
		currentActivity = null;
	}

	// ========== View construction ==========

	private static LinearLayout createHeader(Activity activity, String domain) {
		LinearLayout header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			dpToPx(activity, 32)
		));
		// More left padding than right, because the close button brings its own 12 dp padding.
		header.setPadding(dpToPx(activity, 12), 0, dpToPx(activity, 4), 0);
		header.setBackgroundColor(Color.BLACK);

		TextView lockIcon = new TextView(activity);
		lockIcon.setText("🔒");
		lockIcon.setTextSize(10f);
		lockIcon.setPadding(0, 0, dpToPx(activity, 4), 0);
		header.addView(lockIcon);

		TextView domainText = new TextView(activity);
		domainText.setText(domain);
		domainText.setTextColor(Color.parseColor("#CCCCCC"));
		domainText.setTextSize(11f);
		domainText.setSingleLine(true);
		domainText.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 lets the domain take all space left between the lock and close
		// button, ellipsizing long hosts.
		LinearLayout.LayoutParams domainParams = new LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			1f
		);
		domainText.setLayoutParams(domainParams);
		header.addView(domainText);

		TextView close = new TextView(activity);
		close.setText("✕");
		close.setTextSize(16f);
		close.setTextColor(Color.WHITE);
		close.setPadding(dpToPx(activity, 12), dpToPx(activity, 6), dpToPx(activity, 12), dpToPx(activity, 6));
		// The close button goes through the same guarded beginClose as Back and scrim taps.
		close.setOnClickListener(v -> beginClose());
		header.addView(close);

		return header;
	}

	private static ProgressBar createProgressBar(Activity activity) {
		// The horizontal style makes a thin determinate bar rather than the default spinner.
		ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		pb.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			dpToPx(activity, 2)
		));
		pb.setMax(100);
		pb.setProgress(0);
		// INVISIBLE rather than GONE keeps its 2 dp height, so the WebView does not shift when
		// loading starts or ends.
		pb.setVisibility(View.INVISIBLE);
		pb.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#4285F4")));
		// A transparent track shows only the filled part of the bar.
		pb.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
		return pb;
	}

	private static WebView createWebView(Activity activity, final ProgressBar progressBar) {
		WebView wv = new WebView(activity);
		// Zero height with weight 1 makes the WebView fill the sheet below the header and progress
		// bar.
		wv.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			0,
			1f
		));
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// Appends a marker to the default agent string so pages can tell they are inside the app.
		settings.setUserAgentString(settings.getUserAgentString() + " MobileApp/1.0");

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Every navigation stays inside this WebView; no deep-link handling.
				return false;
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Hides at 100 too, because progress may reach 100 before or without
				// onPageFinished.
				if (newProgress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		return wv;
	}

	// ========== Helpers ==========

	private static boolean isPortrait(Activity activity) {
		// Strict comparisons mean a square display counts as neither portrait nor landscape, so
		// the waits run to the timeout there.
		return activity.getResources().getDisplayMetrics().heightPixels >
			activity.getResources().getDisplayMetrics().widthPixels;
	}

	private static boolean isLandscape(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels >
			activity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Resolves what orientation to restore on close. Prefers
	 * {@link Activity#getRequestedOrientation()} (the current preference);
	 * falls back to AndroidManifest's declared screenOrientation; finally falls
	 * back to sensor landscape so we never get stuck in portrait.
	 */
	private static int resolveRestoreOrientation(Activity activity, int current) {
		// Any explicit request is kept as is, for example SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
		if (current != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			return current;
		}
		try {
			ActivityInfo info =
				activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), 0
				);
			if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				return info.screenOrientation;
			}
		} catch (Exception e) {
			Log.error("resolveRestoreOrientation: " + e.getMessage());
		}
		// Reached when both the request and the manifest entry are unspecified or the lookup
		// throws.
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	private static String extractDomain(String url) {
		try {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (host != null) {
				return host.startsWith("www.") ? host.substring(4) : host;
			}
		} catch (Exception e) {
			Log.error("extractDomain: " + e.getMessage());
		}
		return url;
	}

	/**
	 * Loading is stopped and history and cache cleared before destroy; any exception is logged and
	 * the reference is still nulled.
	 */
	private static void cleanupWebView() {
		if (currentWebView != null) {
			try {
				currentWebView.stopLoading();
				currentWebView.clearHistory();
				currentWebView.clearCache(true);
				currentWebView.loadUrl("about:blank");
				currentWebView.onPause();
				currentWebView.removeAllViews();
				currentWebView.destroyDrawingCache();
				currentWebView.destroy();
			} catch (Exception e) {
				Log.error("cleanupWebView: " + e.getMessage());
			}
			currentWebView = null;
		}
	}

	private static int dpToPx(Context context, int dp) {
		// With density 2.75, 24 dp gives round(66.0) = 66 px and 16 dp gives 44 px.
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	private static void notifyNativeOverlayClosed() {
		try {
			// If no native method is registered the call throws UnsatisfiedLinkError, which is
			// logged instead of crashing the UI thread.
			NativeOnOverlayClosed();
		} catch (UnsatisfiedLinkError e) {
			// Native side not available; nothing to notify.
			Log.error("notifyNativeOverlayClosed: " + e.getMessage());
		}
	}

	private static native void NativeOnOverlayClosed();
}
