/*
 * Runs the launcher screen: a WebView page assembled from raw resources, whose script calls back
 * through the bridge object while the activity drives it with evaluateJavascript. Desktop checks
 * are triggered by the page's refresh calls and by local announcements, and results flow back to
 * the page as updateDevices calls. Events from the private network client open a browser for
 * sign-in, open ViewerActivity for private desktops, or are forwarded to the page. A refresh
 * counter and the pending and checking flags coalesce checks, so only one discovery refresh runs
 * at a time and stale results are dropped.
 */
package com.lannefen.lekaremote;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class MainActivity extends WebActivity {
    /**
     * Request code for the viewer; every other request code seen in onActivityResult is treated as
     * a sign-in request.
     */
    private static final int VIEW = 1;
    private final DesktopDiscovery discovery = new DesktopDiscovery();
    private final NetworkSignIn signIn = new NetworkSignIn();
    private DesktopAnnouncements announcements;
    private NetworkClient networks;
    private String lastLibrary;
    private boolean lightAppearance;
    /**
     * Set when an announcement arrives; it stays set while a check is running so that check's
     * completion schedules another one.
     */
    private boolean pending;
    private boolean checking;
    private String knownOrigins;
    /**
     * Generation counter bumped by each checkDesktops call and by onPause; callbacks compare their
     * captured value against it.
     */
    private int refreshId;
    /**
     * Reruns a check with the origins the page last sent, and does nothing before the first
     * refresh or after onPause clears them.
     */
    private final Runnable checkAnnouncements = () -> {
        String origins = knownOrigins;
        if (origins != null) checkDesktops(origins);
    };

    private byte[] resource(int id) {
        try (InputStream input = getResources().openRawResource(id);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        } catch (IOException error) {
            // Raw resources are packaged with the app, so a read failure aborts onCreate rather
            // than building a partial page.
            throw new IllegalStateException(error);
        }
    }

    private String versionLabel() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Encoded because the label is spliced into the HTML page.
            return TextUtils.isEmpty(version) ? "" : "v" + TextUtils.htmlEncode(version);
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        // The page is fully inlined from resources, so it is denied any network fetch.
        web.getSettings().setBlockNetworkLoads(true);
        web.addJavascriptInterface(new Actions(), "Leka");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Created once, after the page loads, so forwarded events have page functions to
                // call; later page loads reuse it.
                if (networks == null) {
                    networks = new NetworkClient(MainActivity.this, parts ->
                            runOnUiThread(() -> networkEvent(parts)));
                }
                Intent intent = getIntent();
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (text != null) fill(text.toString());
                    // Removing the extra stops a later page load from filling the same shared text
                    // again.
                    intent.removeExtra(Intent.EXTRA_TEXT);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for every navigation keeps the WebView on the launcher page.
                return true;
            }
        });
        // Each replace swaps every occurrence of its placeholder; the icon is inlined as Base64
        // text.
        String page = new String(resource(R.raw.home), StandardCharsets.UTF_8)
                .replace("@styles@", new String(resource(R.raw.launcher_css), StandardCharsets.UTF_8))
                .replace("@connections@", new String(resource(R.raw.connections), StandardCharsets.UTF_8))
                .replace("@launcher@", new String(resource(R.raw.launcher), StandardCharsets.UTF_8))
                .replace("@appIcon@", Base64.encodeToString(resource(R.drawable.launcher), Base64.NO_WRAP))
                .replace("@appVersion@", versionLabel());
        web.loadDataWithBaseURL("https://launcher.invalid/", page, "text/html", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Announcements are coalesced: the first one marks pending and, if no check is running,
        // schedules one after 250 ms; further ones are ignored until that check starts and clears
        // pending.
        announcements = DesktopAnnouncements.start(this, () -> runOnUiThread(() -> {
            if (announcements == null || pending) return;
            pending = true;
            if (!checking) web.postDelayed(checkAnnouncements, 250);
        }));
        web.evaluateJavascript("window.resumeDiscovery && resumeDiscovery()", null);
    }

    @Override
    protected void onPause() {
        // Assumes onResume ran first. Clearing the flags and bumping refreshId makes any refresh
        // still reporting back be ignored.
        announcements.stop();
        announcements = null;
        web.removeCallbacks(checkAnnouncements);
        checking = false;
        pending = false;
        knownOrigins = null;
        refreshId++;
        discovery.cancel();
        web.evaluateJavascript("window.pauseDiscovery && pauseDiscovery()", null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (networks != null) networks.close();
        discovery.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Before API 33, back is handled on key-up; a tracked, uncancelled event means a complete
        // press.
        if (Build.VERSION.SDK_INT < 33 && keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking() && !event.isCanceled()) {
            handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleBack() {
        web.evaluateJavascript("window.handleBack && handleBack()", result -> {
            // The page returns true when it handled back itself; otherwise the activity closes
            // unless already destroyed.
            if (!"true".equals(result) && !isDestroyed()) finish();
        });
    }

    private void fill(String link) {
        // JSONObject.quote yields a quoted, escaped string that is a valid script literal.
        web.evaluateJavascript("fill(" + JSONObject.quote(link) + ")", null);
    }

    private void showError(String message) {
        web.evaluateJavascript("showError(" + JSONObject.quote(message) + ")", null);
    }

    private void checkDesktops(String origins) {
        if (announcements == null) return;
        web.removeCallbacks(checkAnnouncements);
        knownOrigins = origins;
        pending = false;
        checking = true;
        // Example: a check starts with id 4; if the page calls refresh again before it completes,
        // refreshId becomes 5 and late results tagged 4 are dropped.
        int id = ++refreshId;
        discovery.refresh(origins, announcements.snapshot(), (devices, complete) -> runOnUiThread(() -> {
            // Results from a superseded refresh are ignored.
            if (id != refreshId) return;
            web.evaluateJavascript("updateDevices(" + JSONObject.quote(devices) + ")", null);
            if (complete) {
                checking = false;
                // An announcement that arrived during this check gets its own check 250 ms later.
                if (pending) web.postDelayed(checkAnnouncements, 250);
            }
        }));
    }

    private void openViewer(String url, String privateOrigin) {
        startActivityForResult(new Intent(this, ViewerActivity.class)
                .putExtra("link", url)
                .putExtra("privateOrigin", privateOrigin)
                .putExtra("light", lightAppearance), VIEW);
    }

    private void openPrivate(String origin) {
        // Only origins matching the private pattern reach the network client; anything else shows
        // an error.
        if (networks == null || !NetworkClient.privateOrigin(origin)) {
            showError("Open Networks to connect this desktop.");
            return;
        }
        networks.open(origin);
    }

    private File libraryFile() {
        return new File(getFilesDir(), "lekaremote/network/account/library.json");
    }

    private String readLibrary() {
        try {
            return new String(Files.readAllBytes(libraryFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    private void networkEvent(String[] parts) {
        if (isDestroyed() || isFinishing()) return;
        if ("login".equals(parts[0]) && parts.length == 3) {
            Uri address = Uri.parse(parts[2]);
            // Only https addresses with a host and no user-info part are handed to a browser.
            if (!"https".equals(address.getScheme()) || address.getHost() == null
                    || address.getUserInfo() != null) {
                return;
            }
            Bundle options = new Bundle();
            // A null session binder under this extra key is how a Custom Tabs request is marked in
            // the intent.
            options.putBinder("android.support.customtabs.extra.SESSION", null);
            Intent intent = new Intent(Intent.ACTION_VIEW, address)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .putExtras(options);
            // The sign-in tracker supplies the request code; if no browser exists the code is
            // released at once.
            int request = signIn.begin(parts[1]);
            try {
                startActivityForResult(intent, request);
            } catch (ActivityNotFoundException error) {
                signIn.dismissed(request);
                showError("Install a browser to sign in.");
            }
        } else if ("open".equals(parts[0]) && parts.length == 3 && "account".equals(parts[1])) {
            // Accepts only a loopback URL whose single path segment is 48 lowercase hex
            // characters.
            if (parts[2].matches("http://127\\.0\\.0\\.1:[0-9]{1,5}/[a-f0-9]{48}/")) {
                Bundle options = new Bundle();
                options.putBinder("android.support.customtabs.extra.SESSION", null);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[2]))
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .putExtras(options));
                } catch (ActivityNotFoundException error) {
                    showError("Install a browser to manage Leka Pro.");
                }
            }
        } else if ("open".equals(parts[0]) && parts.length == 3) {
            if (NetworkClient.privateOrigin(parts[1])
                    && parts[2].matches("http://127\\.0\\.0\\.1:[0-9]{1,5}/#[a-f0-9]{48}")) {
                openViewer(parts[2], parts[1]);
            }
        } else {
            // All other events go to the page as a JSON array; a four-part state event may also
            // close the browser started for that sign-in, when finished returns a non-zero request
            // code.
            web.evaluateJavascript("networkEvent(" + NetworkClient.json(parts) + ")", null);
            if ("state".equals(parts[0]) && parts.length == 4) {
                int request = signIn.finished(parts[1], parts[2]);
                if (request != 0) finishActivity(request);
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Sign-in results carry no data of interest; the request is only marked as dismissed.
        if (request != VIEW) {
            signIn.dismissed(request);
            return;
        }
        // A viewer that returned no intent leaves nothing to report.
        if (data == null) return;
        if (result != RESULT_OK) {
            showError(data.getStringExtra("error"));
            return;
        }
        String origin = data.getStringExtra("origin");
        web.evaluateJavascript("remember(" + JSONObject.quote(origin) + ","
                + data.getBooleanExtra("home", false) + ")", null);
        // The reopen flag sends the same origin straight back through the private network path.
        if (data.getBooleanExtra("reopen", false)) openPrivate(origin);
    }

    /**
     * Methods called by page script through the Leka bridge; they run off the UI thread, which is
     * why most hop to runOnUiThread.
     */
    private final class Actions {
        @JavascriptInterface
        public void appearance(boolean light) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                lightAppearance = light;
                setLightAppearance(light);
            });
        }

        @JavascriptInterface
        public void network(String action, String account) {
            runOnUiThread(() -> {
                if (networks != null && !isDestroyed()) networks.control(action, account);
            });
        }

        @JavascriptInterface
        public boolean library(String json) {
            // 4 << 20 is 4,194,304 characters; null or longer input is not written and the call
            // still returns true.
            if (json == null || json.length() > 4 << 20) return true;
            // Locks the activity so saving and loadLibrary cannot interleave their reads and
            // writes of the file and lastLibrary.
            synchronized (MainActivity.this) {
                File file = libraryFile();
                String current = readLibrary();
                // Refuse to overwrite a library that changed since it was last loaded.
                if (current != null && !current.equals(lastLibrary)) return false;
                // Writing to a sibling file and renaming it means readers see either the old or
                // the complete new library.
                File temporary = new File(file.getPath() + ".app");
                file.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    return true;
                }
                // On a failed rename lastLibrary is left unchanged, so the next save compares
                // against the earlier text.
                if (!temporary.renameTo(file)) return true;
                lastLibrary = json;
            }
            runOnUiThread(() -> {
                // A successful save asks the network client to sync the library.
                if (networks != null) networks.control("sync", "");
            });
            return true;
        }

        @JavascriptInterface
        public String loadLibrary() {
            synchronized (MainActivity.this) {
                // Records what the page was given, so library can tell whether the file changed
                // before the page saves.
                lastLibrary = readLibrary();
                return lastLibrary == null ? "" : lastLibrary;
            }
        }

        @JavascriptInterface
        public String origin(String text) {
            try {
                return HostLink.parse(text).origin;
            } catch (IllegalArgumentException ignored) {
                // An empty string tells the page the text is not a usable desktop link.
                return "";
            }
        }

        @JavascriptInterface
        public void refresh(String origins) {
            runOnUiThread(() -> checkDesktops(origins));
        }

        @JavascriptInterface
        public void paste() {
            runOnUiThread(() -> {
                // Clipboard reads are refused to apps without input focus on recent Android, so
                // nothing happens then.
                if (!hasWindowFocus()) return;
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                ClipData clip = clipboard.getPrimaryClip();
                CharSequence text = clip == null || clip.getItemCount() == 0
                        ? null : clip.getItemAt(0).getText();
                if (text == null || text.length() == 0) {
                    showError("Copy a desktop link first.");
                } else {
                    fill(text.toString().trim());
                }
            });
        }

        @JavascriptInterface
        public void connect(String text) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    HostLink link = HostLink.parse(text);
                    // Hosts under the private suffix go through the network client; any other link
                    // opens the viewer directly and tells the page which desktop was opened.
                    if (link.label.endsWith(".leka.invalid")) {
                        openPrivate(link.origin);
                    } else {
                        openViewer(link.url, null);
                        web.evaluateJavascript("openedDesktop(" + JSONObject.quote(link.origin) + ")", null);
                    }
                } catch (IllegalArgumentException error) {
                    showError(error.getMessage());
                }
            });
        }

    }
}
