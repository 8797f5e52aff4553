/*
 * Shows the page behind the link passed in the intent in a WebView and reports back through the
 * activity result: an "origin" extra on success, "home" or "reopen" flags for two intercepted
 * paths, or an "error" message. onCreate hides the page behind a spinner and installs two clients.
 * One keeps navigation on the link's origin, and the other serves multi-file picks through
 * pendingFiles until onActivityResult answers it. Once a load finishes, an injected script sets
 * the theme and path hooks and checks for the viewer elements before the page is revealed. Outside
 * in-app mode, a network callback also tells the page when a non-VPN Wi-Fi or Ethernet network
 * appears.
 */
package com.lannefen.lekaremote;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public final class ViewerActivity extends WebActivity {
	/**
	 * Navigations to the link origin plus one of these paths are not loaded; they finish the
	 * activity with a flag instead.
	 */
	private static final String REOPEN_PATH = "/leka-reopen", HOME_PATH = "/leka-return-home";
	private static final int OPEN_FILES = 1;
	private HostLink link;
	/**
	 * The one file-chooser callback awaiting an answer; while it is non-null further chooser
	 * requests are declined.
	 */
	private ValueCallback<Uri[]> pendingFiles;
	/**
	 * Null when never registered or when registration threw, so onDestroy only unregisters a
	 * callback that was actually registered.
	 */
	private ConnectivityManager.NetworkCallback localNetwork;

	private void watchLocalNetwork() {
		var manager = getSystemService(ConnectivityManager.class);
		if (manager == null) return;
		var request = new NetworkRequest.Builder()
			.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.build();
		localNetwork = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// onAvailable is not called on the UI thread; the hop is needed before touching
				// the WebView, and the event only reaches a live page on the link origin.
				runOnUiThread(() -> {
					if (isFinishing() || isDestroyed() || !link.sameOrigin(web.getUrl())) return;
					web.evaluateJavascript("window.dispatchEvent(new Event('leka-local-network'))", null);
				});
			}
		};
		try {
			manager.registerNetworkCallback(request, localNetwork);
		} catch (RuntimeException e) {
			localNetwork = null;
		}
	}

	/**
	 * The field is cleared before the callback runs, so each callback is answered once even if
	 * onDestroy calls this again later.
	 */
	private void finishPicker(Uri[] uris) {
		var pending = pendingFiles;
		pendingFiles = null;
		if (pending != null) pending.onReceiveValue(uris);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Ignores other request codes and results that arrive after the callback was already
		// answered.
		if (request != OPEN_FILES || pendingFiles == null) return;
		// Cancelled picks, missing data, or a page that has left the link origin all answer the
		// page with null.
		if (result != RESULT_OK || data == null || !link.sameOrigin(web.getUrl())) {
			finishPicker(null);
			return;
		}
		var clip = data.getClipData();
		// Several picks arrive as ClipData; one pick may come only as getData, e.g. three files
		// give count 3, while a lone file without a clip gives count 1.
		var count = clip == null ? 1 : clip.getItemCount();
		var values = new Uri[count];
		for (var index = 0; index < count; index++) {
			var uri = clip == null ? data.getData() : clip.getItemAt(index).getUri();
			// One missing or non-document URI rejects the whole selection, not just that item.
			if (uri == null || !DocumentsContract.isDocumentUri(this, uri)) {
				finishPicker(null);
				return;
			}
			values[index] = uri;
		}
		finishPicker(values);
	}

	@Override
	protected void onDestroy() {
		if (localNetwork != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(localNetwork);
		// Answers any open chooser so the page is not left waiting after the activity is gone.
		finishPicker(null);
		super.onDestroy();
	}

	// Asks for the fastest mode up to 121 Hz at the current resolution, unless battery saver is on.
	@SuppressWarnings("deprecation")
	private void preferHighRefreshRate() {
		var power = getSystemService(PowerManager.class);
		if (power != null && power.isPowerSaveMode()) return;
		var display = Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
		if (display == null) return;
		var mode = display.getMode();
		var refresh = mode.getRefreshRate();
		// Only modes at the current physical size count, capped at 121 Hz; at 60 Hz with 90, 120
		// and 144 Hz modes available, refresh becomes 120.
		for (var candidate : display.getSupportedModes())
			if (candidate.getPhysicalWidth() == mode.getPhysicalWidth()
				&& candidate.getPhysicalHeight() == mode.getPhysicalHeight()
				&& candidate.getRefreshRate() <= 121f)
				refresh = Math.max(refresh, candidate.getRefreshRate());
		// A best rate under 82 Hz, such as 75, or one no faster than the current mode leaves the
		// window unchanged.
		if (refresh < 82f || refresh <= mode.getRefreshRate()) return;
		var attributes = getWindow().getAttributes();
		attributes.preferredRefreshRate = refresh;
		getWindow().setAttributes(attributes);
	}

	private void fail(String message) {
		// Only the first failure sets the error; later ones arrive after finish() and are ignored.
		if (isFinishing()) return;
		setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
		finish();
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		preferHighRefreshRate();
		link = HostLink.parse(getIntent().getStringExtra("link"));
		var privateOrigin = getIntent().getStringExtra("privateOrigin");
		var inApp = NetworkClient.privateOrigin(privateOrigin);
		// putExtra modifies this same Intent, so a later home or reopen flag is added alongside
		// the origin.
		var result = new Intent().putExtra("origin", inApp ? privateOrigin : link.origin);
		var light = getIntent().getBooleanExtra("light", false);
		setLightAppearance(light);
		// The page stays hidden behind the spinner until the injected check confirms it is a
		// viewer.
		web.setVisibility(View.INVISIBLE);
		var placeholder = new ProgressBar(this);
		root.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		web.setKeepScreenOn(true);
		web.getSettings().setMediaPlaybackRequiresUserGesture(false);
		web.setWebChromeClient(new WebChromeClient(){
			@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// Returning false declines the request when a chooser is already open, the page is
				// off the link origin, or the mode is not multi-file.
				if (pendingFiles != null || !link.sameOrigin(view.getUrl()) || params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE)
					return false;
				var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE)
					.setType("*/*")
					.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				// Stored before launching so onActivityResult can find it; if no picker exists it
				// is answered with null at once.
				pendingFiles = callback;
				try {
					startActivityForResult(intent, OPEN_FILES);
				} catch (ActivityNotFoundException error) {
					finishPicker(null);
					Toast.makeText(ViewerActivity.this, "No file picker available.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		web.setWebViewClient(new WebViewClient(){
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest navigation) {
				var requested = navigation.getUrl().toString();
				// Outside in-app mode the reopen path is not special and loads as an ordinary
				// same-origin page.
				var reopen = inApp && (link.origin + REOPEN_PATH).equals(requested);
				if (!reopen && !(link.origin + HOME_PATH).equals(requested)) {
					// Other origins are always blocked; a main-frame attempt also ends the
					// activity with an error, while a subframe one is dropped silently.
					if (link.sameOrigin(requested)) return false;
					if (navigation.isForMainFrame()) fail("The link redirected to another site. Check the desktop link.");
					return true;
				}
				// Only a user-initiated, non-redirect main-frame tap from a page on the link
				// origin finishes with the flag; anything else is just blocked.
				if (!isFinishing() && navigation.isForMainFrame() && navigation.hasGesture()
					&& !navigation.isRedirect() && link.sameOrigin(view.getUrl())) {
					setResult(RESULT_OK, result.putExtra(reopen ? "reopen" : "home", true));
					finish();
				}
				return true;
			}

			@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (!request.isForMainFrame()) return;
				fail(error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
					? "Could not verify the desktop certificate. Check the Tailscale address."
					: "Could not reach " + link.label + ". Check that sharing is on and both devices are connected.");
			}

			@Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
				// Any HTTP error status on the main document ends the activity; subresource errors
				// are ignored.
				if (request.isForMainFrame())
					fail("The desktop rejected this link. Copy a new link and try again.");
			}

			@Override public void onPageFinished(WebView view, String url) {
				if (isFinishing() || !link.sameOrigin(url)) return;
				var theme = "document.documentElement.dataset.theme='" + (light ? "light" : "dark") + "';";
				// In-app, the theme is forced; otherwise it applies only when page storage holds
				// no saved theme, and storage errors are swallowed. The final expression becomes
				// the script's result.
				var script = (inApp ? theme : "try { if (!localStorage.getItem('lekaremote.theme')) " + theme + " } catch {}")
					+ (inApp
						? "document.getElementById('backHome')?.setAttribute('href','" + HOME_PATH + "');"
							+ "document.getElementById('reconnect')?.setAttribute('data-reopen','" + REOPEN_PATH + "');"
						: "document.getElementById('backHome')?.setAttribute('href','" + HOME_PATH + "');")
					+ "!!(document.getElementById('viewer') && document.getElementById('screen'))";
				view.evaluateJavascript(script, value -> {
					if (isFinishing() || isDestroyed()) return;
					// evaluateJavascript reports the result as JSON text, so only the string
					// "true" passes; null or "false" fails.
					if (!"true".equals(value)) {
						fail("This address did not open a Leka Remote viewer. Check the desktop link.");
						return;
					}
					placeholder.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
					// Sets the success result without finishing, so leaving later returns OK with
					// the origin.
					setResult(RESULT_OK, result);
				});
			}
		});
		if (!inApp) watchLocalNetwork();
		web.loadUrl(link.url);
	}
}
