/*
 * Drives MainActivity under Robolectric through the same entry points the launcher page uses. The
 * JavaScript interface registered as Leka is called by reflection, and the page's side is read
 * back as the last script the activity evaluated on its WebView. Helpers such as start, call,
 * await, lastScript and pageFinished are reused by the discovery, network and viewer tests. The
 * cases cover page assembly, connecting, pasting, shared text, the saved library, origin
 * normalisation, appearance colours and the back gesture.
 */
package com.lannefen.lekaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its WebView and registered
        // interface exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Calls a method of the registered "Leka" object, as the page's script would. */
    static Object call(MainActivity activity, String name, Object... arguments) throws Exception {
        // Robolectric's WebView shadow keeps each object added with addJavascriptInterface under
        // its name, so this is the same instance the page's script would reach.
        Object leka = shadowOf(activity.web).getJavascriptInterface("Leka");
        // Matches by name only and calls the first declared method with that name; the arguments
        // must fit its parameters, or invoke throws.
        for (Method method : leka.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible allows the reflective call even when the method or its class is
                // not public.
                method.setAccessible(true);
                return method.invoke(leka, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Lets the main looper run the app's posted work until the condition holds, for up to 15 s. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 10 ms make the 15 s limit. Each round idles the main looper, so work
        // posted from background threads gets to run.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so one still false after the last round fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    static String lastScript(MainActivity activity) {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    static void pageFinished(MainActivity activity) {
        // The activity reacts to page load through its WebViewClient, so the test reports the
        // launcher's base URL as finished.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, "https://launcher.invalid/");
    }

    @Test
    public void launcherPageIsAssembled() throws Exception {
        MainActivity activity = start();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.web).getLastLoadDataWithBaseURL();
        assertEquals("https://launcher.invalid/", page.baseUrl);
        // No @word@ token may remain in the page, so every placeholder in the template has been
        // filled.
        assertFalse(page.data, page.data.matches("(?s).*@[A-Za-z]+@.*"));
        byte[] icon;
        try (var input = activity.getResources().openRawResource(R.drawable.launcher)) {
            icon = input.readAllBytes();
        }
        // The launcher icon must be inlined as a base64 PNG data URL; NO_WRAP encodes it without
        // line breaks, as the page text is expected to hold it.
        assertTrue(page.data.contains("data:image/png;base64," + android.util.Base64.encodeToString(icon, android.util.Base64.NO_WRAP)));
        assertTrue(page.data.contains("function handleBack"));
        // After setup, the last script asks the page to resume discovery, guarded so it does
        // nothing if the function is absent.
        assertEquals("window.resumeDiscovery && resumeDiscovery()", lastScript(activity));
    }

    @Test
    public void connectOpensViewerOrShowsError() throws Exception {
        MainActivity activity = start();
        // A bare host and port becomes an http origin. The viewer gets it with a trailing slash,
        // no privateOrigin, and light false while no light appearance has been set.
        call(activity, "connect", "192.168.1.20:7444");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("http://192.168.1.20:7444/", viewer.getStringExtra("link"));
        assertNull(viewer.getStringExtra("privateOrigin"));
        assertFalse(viewer.getBooleanExtra("light", true));
        // The page is told the opened origin, without the slash, as a JSON-escaped string.
        assertEquals("openedDesktop(\"http:\\/\\/192.168.1.20:7444\")", lastScript(activity));

        // Text that is not an address starts no activity and shows an error on the page instead.
        call(activity, "connect", "not a desktop");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("showError(\"Enter a computer address or paste a Leka Remote link.\")", lastScript(activity));
    }

    @Test
    public void pasteFillsClipboardTextOrAsksForALink() throws Exception {
        // windowFocusChanged(true) gives the window focus, which Android requires before an app
        // may read the clipboard.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // With an empty clipboard, paste asks for a link.
        call(activity, "paste");
        assertEquals("showError(\"Copy a desktop link first.\")", lastScript(activity));

        // The surrounding spaces and the newline are trimmed before the text is filled in.
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("link", " localhost:7444 \n"));
        call(activity, "paste");
        assertEquals("fill(\"localhost:7444\")", lastScript(activity));
    }

    @Test
    public void sharedTextFillsOnceThePageHasLoaded() {
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "https://studio.example.ts.net:7443/"));
        // Shared text waits until the page has loaded; then it is filled in and the extra is
        // removed from the intent.
        pageFinished(activity);
        assertEquals("fill(\"https:\\/\\/studio.example.ts.net:7443\\/\")", lastScript(activity));
        assertNull(activity.getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void librarySavesLoadsAndRefusesAChangedFile() throws Exception {
        MainActivity activity = start();
        // The library file lives at this path under the app's files directory.
        File file = new File(activity.getFilesDir(), "lekaremote/network/account/library.json");
        // With no file yet, loadLibrary returns an empty string.
        assertEquals("", call(activity, "loadLibrary"));
        assertEquals(true, call(activity, "library", "[\"http://studio.local:7444\"]"));
        assertEquals("[\"http://studio.local:7444\"]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Saving leaves no .app file beside the library.
        assertFalse(new File(file.getPath() + ".app").exists());

        // The file is changed on disk behind the activity's back. Saving then returns false and
        // leaves the file alone until loadLibrary has read the new contents, after which a save
        // succeeds again.
        Files.write(file.toPath(), "[\"https://other.example.ts.net:7443\"]".getBytes(StandardCharsets.UTF_8));
        assertEquals(false, call(activity, "library", "[]"));
        assertEquals("[\"https://other.example.ts.net:7443\"]", call(activity, "loadLibrary"));
        assertEquals(true, call(activity, "library", "[]"));
        assertEquals("[]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void originIsCanonicalOrEmpty() throws Exception {
        MainActivity activity = start();
        // localhost gets http on port 7444, a ts.net name gets https on 7443, and text with spaces
        // gives an empty string.
        assertEquals("http://localhost:7444", call(activity, "origin", "localhost"));
        assertEquals("https://studio.example.ts.net:7443", call(activity, "origin", "studio.example.ts.net"));
        assertEquals("", call(activity, "origin", "no spaces allowed"));
    }

    @Test
    public void appearanceRecoloursWindowAndViewer() throws Exception {
        MainActivity activity = start();
        // The light appearance paints the root 0xFFF8FAFF and starts viewers with light true; the
        // dark one paints it 0xFF101319.
        call(activity, "appearance", true);
        assertEquals(0xFFF8FAFF, ((ColorDrawable) activity.root.getBackground()).getColor());
        call(activity, "connect", "localhost");
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("light", false));
        call(activity, "appearance", false);
        assertEquals(0xFF101319, ((ColorDrawable) activity.root.getBackground()).getColor());
    }

    @Test
    public void backFinishesOnlyWhenThePageDoesNotHandleIt() {
        // Robolectric's manifest parser skips android:enableOnBackInvokedCallback; Android reads it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        MainActivity activity = start();
        // The system hands a back gesture to the window's top callback.
        var back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // Invoking the top callback stands in for the user's back gesture.
        back.getTopCallback().onBackInvoked();
        // The activity first asks the page whether it handled back, guarded in case handleBack is
        // not defined.
        assertEquals("window.handleBack && handleBack()", lastScript(activity));
        // A true answer leaves the activity open; false finishes it.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
