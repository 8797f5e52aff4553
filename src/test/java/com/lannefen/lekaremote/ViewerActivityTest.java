/*
 * Tests ViewerActivity, which loads a desktop link in a WebView, under Robolectric. The tests play
 * the WebView's part by hand: they call the activity's WebViewClient and WebChromeClient directly
 * and answer its check script through the last evaluated callback. The viewer's outcome is its
 * result intent, which some tests pass back to MainActivity with receiveResult to see the remember
 * or showError script. Cases cover a running desktop from DesktopStandIn, a new local network, the
 * theme, navigation limits, load errors and the multiple-file document picker.
 */
package com.lannefen.lekaremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.DesktopStandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    static ViewerActivity open(Intent intent) {
        // setup takes the viewer through create, start and resume, so it has already begun loading
        // the link.
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    }

    static ViewerActivity open(String link) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("link", link));
    }

    /** Does the WebView's part: the page at url finished loading and the check script answered. */
    static void finished(ViewerActivity viewer, String url, String answer) {
        // onPageFinished makes the viewer evaluate its check script, and the answer is then fed to
        // that script's callback. The order matters, because the callback exists only after the
        // first call.
        shadowOf(viewer.web).getWebViewClient().onPageFinished(viewer.web, url);
        shadowOf(viewer.web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A minimal GET request with no headers that is never a redirect; only the URL, main frame
        // and gesture vary between cases.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String error(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A failed viewer finishes with RESULT_CANCELED and puts its message in the error extra,
        // which is returned here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra("error");
    }

    @Test
    public void connectShowsTheStandInViewerAndTheLauncherRemembersIt() throws Exception {
        // Serves an unlocked desktop named Studio on a free port.
        HttpServer server = DesktopStandIn.start(0, "Studio", false, List.of());
        try {
            String origin = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity main = MainActivityTest.start();
            MainActivityTest.call(main, "connect", origin);
            // The launcher starts the viewer for a result; the same intent is later used to
            // deliver that result back.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            ViewerActivity viewer = open(intent);
            String url = shadowOf(viewer.web).getLastLoadedUrl();
            assertEquals(origin + "/", url);
            String page;
            // The real page is fetched so that the answer given below reflects whether it holds
            // the viewer and screen elements.
            try (InputStream input = new URL(url).openStream()) {
                page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The check script's answer, as the WebView would give it for this page.
            finished(viewer, url, String.valueOf(page.contains("id=\"viewer\"") && page.contains("id=\"screen\"")));
            // A passing check makes the WebView visible and sets RESULT_OK.
            assertEquals(View.VISIBLE, viewer.web.getVisibility());
            assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
            // The launcher remembers the origin, without the slash, with false as its second
            // argument.
            assertEquals("remember(\"http:\\/\\/127.0.0.1:" + server.getAddress().getPort() + "\",false)",
                    MainActivityTest.lastScript(main));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNewLocalNetworkReachesTheViewerPage() {
        ViewerActivity viewer = open("localhost:7444");
        var networks = viewer.getSystemService(android.net.ConnectivityManager.class);
        // Each registered network callback is told the active network is available, as happens
        // when a new network appears.
        for (var callback : shadowOf(networks).getNetworkCallbacks()) callback.onAvailable(networks.getActiveNetwork());
        // Idling the main looper runs the work those callbacks posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The page is told through a leka-local-network window event.
        assertEquals("window.dispatchEvent(new Event('leka-local-network'))", shadowOf(viewer.web).getLastEvaluatedJavascript());
    }

    @Test
    public void opensLinkWithViewerTheme() {
        ViewerActivity viewer = open("localhost:7444");
        assertEquals("http://localhost:7444/", shadowOf(viewer.web).getLastLoadedUrl());
        // The viewer uses its own ViewerTheme.
        assertEquals(R.style.ViewerTheme, (int) shadowOf(viewer).callGetThemeResId());
    }

    @Test
    public void pageWithoutViewerIsAnErrorTheLauncherShows() throws Exception {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.call(main, "connect", "localhost:7444");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ViewerActivity viewer = open(intent);
        // A check answer of false means the page holds no viewer, so the viewer ends with an
        // error.
        finished(viewer, "http://localhost:7444/", "false");
        assertEquals("This address did not open a Leka Remote viewer. Check the desktop link.", error(viewer));
        // The launcher shows that same message from the cancelled result.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(viewer).getResultIntent());
        assertEquals("showError(\"This address did not open a Leka Remote viewer. Check the desktop link.\")",
                MainActivityTest.lastScript(main));
    }

    @Test
    public void navigationStaysOnTheOriginAndHomeNeedsAGesture() {
        ViewerActivity viewer = open("localhost:7444");
        WebViewClient client = shadowOf(viewer.web).getWebViewClient();
        // A same-origin navigation is left to the WebView, which is what false means.
        assertEquals(false, client.shouldOverrideUrlLoading(viewer.web, request("http://localhost:7444/next", true, false)));
        // The return-home path is intercepted, but without a user gesture the viewer stays open.
        assertTrue(client.shouldOverrideUrlLoading(viewer.web, request("http://localhost:7444/leka-return-home", true, false)));
        assertEquals(false, viewer.isFinishing());
        // With a gesture the viewer ends with RESULT_OK, home set to true, and the origin without
        // a slash.
        assertTrue(client.shouldOverrideUrlLoading(viewer.web, request("http://localhost:7444/leka-return-home", true, true)));
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("home", false));
        assertEquals("http://localhost:7444", shadowOf(viewer).getResultIntent().getStringExtra("origin"));

        ViewerActivity redirected = open("localhost:7444");
        WebViewClient other = shadowOf(redirected.web).getWebViewClient();
        // A subframe load to another site is blocked but does not end the viewer.
        assertTrue(other.shouldOverrideUrlLoading(redirected.web, request("https://example.com/", false, false)));
        assertEquals(false, redirected.isFinishing());
        // A main-frame load to another site ends the viewer with the redirect message.
        assertTrue(other.shouldOverrideUrlLoading(redirected.web, request("https://example.com/", true, false)));
        assertEquals("The link redirected to another site. Check the desktop link.", error(redirected));
    }

    @Test
    public void loadErrorsGiveTheirMessages() {
        ViewerActivity unreachable = open("localhost:7444");
        // A connection error gives a message that names the host.
        shadowOf(unreachable.web).getWebViewClient().onReceivedError(unreachable.web,
                request("http://localhost:7444/", true, false), error(WebViewClient.ERROR_CONNECT));
        assertEquals("Could not reach localhost. Check that sharing is on and both devices are connected.", error(unreachable));

        // A ts.net name opens on https at port 7443, and a failed handshake gives the certificate
        // message.
        ViewerActivity certificate = open("studio.cat-fish.ts.net");
        shadowOf(certificate.web).getWebViewClient().onReceivedError(certificate.web,
                request("https://studio.cat-fish.ts.net:7443/", true, false), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertEquals("Could not verify the desktop certificate. Check the Tailscale address.", error(certificate));

        ViewerActivity rejected = open("localhost:7444");
        WebViewClient client = shadowOf(rejected.web).getWebViewClient();
        // An HTTP error on a subresource such as app.js is ignored.
        client.onReceivedHttpError(rejected.web, request("http://localhost:7444/app.js", false, false),
                new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(false, rejected.isFinishing());
        // A 403 on the main frame ends the viewer with the rejected-link message.
        client.onReceivedHttpError(rejected.web, request("http://localhost:7444/", true, false),
                new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", Map.of(), null));
        assertEquals("The desktop rejected this link. Copy a new link and try again.", error(rejected));
    }

    /**
     * An error with only a code and a fixed description; the messages above are chosen by the
     * code.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void multiFilePickGoesThroughTheDocumentPicker() {
        // A documents provider, as Android has one.
        ProviderInfo provider = new ProviderInfo();
        // Registers a documents provider for the PROVIDER_INTERFACE intent, so document addresses
        // under com.example.documents resolve to a provider.
        provider.authority = "com.example.documents";
        provider.packageName = "com.example";
        provider.exported = true;
        provider.grantUriPermissions = true;
        // Read access guarded by MANAGE_DOCUMENTS, as Android's document providers declare it.
        provider.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = provider;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);

        ViewerActivity viewer = open("localhost:7444");
        Uri[][] picked = new Uri[1][];
        // The callback stores what the viewer hands back, so the test can read it.
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        WebChromeClient chrome = shadowOf(viewer.web).getWebChromeClient();
        // In multiple-file mode the viewer handles the chooser itself (true) and starts
        // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE.
        assertTrue(chrome.onShowFileChooser(viewer.web, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = DocumentsContract.buildDocumentUri("com.example.documents", "1");
        Uri second = DocumentsContract.buildDocumentUri("com.example.documents", "2");
        // Two document addresses in the result's clip data reach the callback in their order.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {first, second}, picked[0]);

        // A single pick and a pick holding a non-document address.
        assertEquals(false, chrome.onShowFileChooser(viewer.web, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        // A result holding a non-document https address gives the callback null instead of that
        // address.
        assertTrue(chrome.onShowFileChooser(viewer.web, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("https://example.com/file")));
        assertNull(picked[0]);
    }

    /**
     * Chooser params with only the mode set: no accept types, no capture, no title or filename
     * hint, and createIntent returns null.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
