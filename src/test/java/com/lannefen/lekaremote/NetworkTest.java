/*
 * Tests how the launcher works with the private-network service, an executable the app looks for
 * in its native library directory. The tests point that directory at the stubs folder, at an empty
 * temporary folder, or at folders holding short shell scripts that end or close their input. Page
 * calls go in through Leka.network and Leka.connect, and the service's answers come back as
 * networkEvent scripts or started activities. A shadow records finishActivity calls, so the test
 * can see that the sign-in browser was closed. NetworkClient, NetworkSignIn and LoginKey are also
 * checked directly: which actions are forwarded, which origins count as private, how sign-in ids
 * advance and wrap, and that the login key stays stable and refuses a damaged record.
 */
package com.lannefen.lekaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkTest.ClosingActivity.class)
public class NetworkTest {
    /** Records the started activities that the app closes, as Android's task manager would. */
    @Implements(Activity.class)
    public static class ClosingActivity extends ShadowActivity {
        /**
         * Static because Robolectric creates the shadow instances; host clears it before each
         * test.
         */
        static final List<Integer> closed = new ArrayList<>();

        @Implementation
        protected void finishActivity(int request) {
            // Only the request code is recorded, and nothing else is done with the call.
            closed.add(request);
        }
    }

    private static final String PORT = System.getenv().getOrDefault("LEKA_DESKTOP_PORT", "7444");
    /**
     * A private origin of 32 lowercase hex digits under a netbird name, the shape privateOrigin
     * accepts.
     */
    private static final String PRIVATE = "https://0123456789abcdef0123456789abcdef.netbird.leka.invalid";

    @Before
    public void host() {
        // The keystore from stubs is registered before any test asks LoginKey for the device key.
        AndroidKeyStoreStandIn.register();
        // Points nativeLibraryDir at the stubs folder, where the app finds the service for the
        // default case.
        placeService(new File("stubs").getAbsolutePath());
        ClosingActivity.closed.clear();
    }

    static void placeService(String directory) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = directory;
    }

    /** Starts the launcher and lets its page finish loading, which starts the network service. */
    static MainActivity launch() {
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.pageFinished(activity);
        return activity;
    }

    static boolean scriptIs(MainActivity activity, String script) {
        return script.equals(MainActivityTest.lastScript(activity));
    }

    /**
     * Rebuilds the handle that appears in the service's addresses: SHA-256 of the key, a space and
     * the text, in lowercase hex, cut to 48 digits (24 bytes).
     */
    private static String handle(String key, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + " " + text).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest).substring(0, 48);
    }

    @Test
    public void signInOpensTheBrowserAndOnlineFinishesIt() throws Exception {
        MainActivity activity = launch();
        // Starting a netbird sign-in reports signing-in and opens the login page in a browser,
        // started for a result with request code 2.
        MainActivityTest.call(activity, "network", "start", "netbird");
        MainActivityTest.await(() -> scriptIs(activity, "networkEvent([\"state\",\"netbird\",\"signing-in\",\"Finish signing in in the browser.\"])"));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, login.intent.getAction());
        assertTrue(login.intent.getDataString().startsWith("https://login.netbird.invalid/"));
        assertTrue(login.intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The intent carries the Custom Tabs session extra.
        assertTrue(login.intent.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(2, login.requestCode);
        // Nothing has been closed before the code is verified.
        assertTrue(ClosingActivity.closed.isEmpty());
        // Verifying a code brings the network online. The activity then finishes request 2,
        // closing the browser, and reports online to the page.
        MainActivityTest.call(activity, "network", "verify", "123456");
        MainActivityTest.await(() -> ClosingActivity.closed.contains(2));
        assertTrue(scriptIs(activity, "networkEvent([\"state\",\"netbird\",\"online\",\"Connected.\"])"));
    }

    @Test
    public void accountAndPrivateDesktopsOpenFromTheServiceWithTheDeviceKey() throws Exception {
        MainActivity activity = launch();
        // Opening the account starts a VIEW intent at a service address whose path is the handle
        // of the text account.
        MainActivityTest.call(activity, "network", "account", "");
        MainActivityTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The key loaded here is the same device key the activity used, since load returns one
        // stable key.
        String key = LoginKey.load(activity);
        assertNotNull(key);
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, account.getAction());
        assertEquals("http://127.0.0.1:" + PORT + "/" + handle(key, "account") + "/", account.getDataString());

        MainActivityTest.call(activity, "connect", PRIVATE);
        MainActivityTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // A private desktop opens in the viewer at the service root with the handle in the
        // fragment, while privateOrigin keeps the real origin.
        assertEquals("http://127.0.0.1:" + PORT + "/#" + handle(key, PRIVATE), viewer.getStringExtra("link"));
        assertEquals(PRIVATE, viewer.getStringExtra("privateOrigin"));

        // Addresses off their patterns are ignored.
        Method event = MainActivity.class.getDeclaredMethod("networkEvent", String[].class);
        event.setAccessible(true);
        event.invoke(activity, (Object) new String[] {"open", "account", "http://example.com/" + handle(key, "account") + "/"});
        event.invoke(activity, (Object) new String[] {"open", PRIVATE, "http://127.0.0.1:7444/#abc"});
        event.invoke(activity, (Object) new String[] {"open", "https://example.com", "http://127.0.0.1:7444/#" + handle(key, PRIVATE)});
        event.invoke(activity, (Object) new String[] {"login", "netbird", "http://login.netbird.invalid/"});
        // None of these events starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheServiceActionsNeedTheNetworksEdition() throws Exception {
        // An empty temporary folder holds no service.
        placeService(Files.createTempDirectory("none").toString());
        MainActivity activity = launch();
        MainActivityTest.call(activity, "network", "start", "tailscale");
        MainActivityTest.await(() -> scriptIs(activity, "networkEvent([\"error\",\"This desktop needs the Networks edition.\"])"));
    }

    @Test
    public void aServiceThatEndsReportsThatItStopped() throws Exception {
        File directory = Files.createTempDirectory("ending").toFile();
        File service = new File(directory, "liblekanetwork.so");
        // A service that reads one line of input and then exits.
        Files.writeString(service.toPath(), "#!/bin/sh\nread line\n");
        assertTrue(service.setExecutable(true));
        placeService(directory.getPath());
        MainActivity activity = launch();
        // Its exit is reported as a stopped service.
        MainActivityTest.await(() -> scriptIs(activity, "networkEvent([\"error\",\"Network service stopped. Reopen Leka Remote.\"])"));
    }

    @Test
    public void aServiceThatCannotTakeTheKeyIsStopped() throws Exception {
        File directory = Files.createTempDirectory("deaf").toFile();
        File service = new File(directory, "liblekanetwork.so");
        File pid = new File(directory, "pid");
        // This service closes its input at once, writes its process id to pid and then sleeps for
        // 30 s, so nothing can be written to it.
        Files.writeString(service.toPath(), "#!/bin/sh\nexec 0<&-\necho $$ > " + pid + "\nexec sleep 30\n");
        assertTrue(service.setExecutable(true));
        placeService(directory.getPath());
        MainActivity activity;
        ProcessHandle process;
        // The key is loaded, then written, only after the service has closed its input.
        synchronized (LoginKey.class) {
            // Holding LoginKey's lock until the pid file has content keeps the key from being
            // loaded before the script has closed its input.
            activity = launch();
            MainActivityTest.await(() -> pid.length() > 0);
            // The process handle is kept so the test can later see the service has been ended.
            process = ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).orElseThrow();
        }
        // The failed key hand-off is reported, and the service process is then ended.
        MainActivityTest.await(() -> scriptIs(activity, "networkEvent([\"error\",\"Could not start private networks.\"])"));
        MainActivityTest.await(() -> !process.isAlive());
        // After that the app acts as if no service is present.
        MainActivityTest.call(activity, "network", "start", "netbird");
        MainActivityTest.await(() -> scriptIs(activity, "networkEvent([\"error\",\"This desktop needs the Networks edition.\"])"));
    }

    @Test
    public void controlForwardsOnlyListedActions() throws Exception {
        placeService(Files.createTempDirectory("none").toString());
        List<String> errors = new ArrayList<>();
        // Collects the message part of each error event; the lock covers reports made from another
        // thread.
        NetworkClient client = new NetworkClient(RuntimeEnvironment.getApplication(), parts -> {
            synchronized (errors) { errors.add(parts[1]); }
        });
        // Without a service each forwarded action except refresh reports an error.
        client.control("start", "wireguard");
        client.control("disconnect", null);
        client.control("verify", "12\t34");
        client.control("verify", "1234567890123456789012345");
        client.control("reboot", "");
        client.control("refresh", "");
        client.open("https://example.com");
        client.control("verify", "123456");
        client.control("sync", "");
        client.close();
        // The pause gives reports from other threads time to arrive before errors is read.
        Thread.sleep(200);
        // Exactly two calls produced the missing-service error.
        assertEquals(List.of("This desktop needs the Networks edition.", "This desktop needs the Networks edition."), errors);

        // netbird and tailscale names pass; zerotier, http, uppercase hex digits, a trailing slash
        // and null fail.
        assertTrue(NetworkClient.privateOrigin(PRIVATE));
        assertTrue(NetworkClient.privateOrigin(PRIVATE.replace("netbird", "tailscale")));
        assertFalse(NetworkClient.privateOrigin(PRIVATE.replace("netbird", "zerotier")));
        assertFalse(NetworkClient.privateOrigin(PRIVATE.replace("https", "http")));
        assertFalse(NetworkClient.privateOrigin(PRIVATE.replace("0123", "ABCD")));
        assertFalse(NetworkClient.privateOrigin(PRIVATE + "/"));
        assertFalse(NetworkClient.privateOrigin(null));
    }

    @Test
    public void signInIdsWrapAndOnlyOnlineFinishes() {
        NetworkSignIn signIn = new NetworkSignIn();
        // The first sign-in gets id 2.
        assertEquals(2, signIn.begin("netbird"));
        // finished returns the pending id only for the same network reaching online, and only
        // once; another network or another state gives 0.
        assertEquals(0, signIn.finished("tailscale", "online"));
        assertEquals(0, signIn.finished("netbird", "signing-in"));
        assertEquals(2, signIn.finished("netbird", "online"));
        assertEquals(0, signIn.finished("netbird", "online"));
        assertEquals(3, signIn.begin("netbird"));
        // An error ends the pending sign-in, so a later online returns 0.
        assertEquals(0, signIn.finished("netbird", "error"));
        assertEquals(0, signIn.finished("netbird", "online"));
        signIn.begin("tailscale");
        // Dismissing id 4 cancels the tailscale sign-in begun just before, so its online gives 0.
        signIn.dismissed(4);
        assertEquals(0, signIn.finished("tailscale", "online"));
        int id = 0;
        // Begins ids 5 through 0xffff; the next begin, at 0xffff + 1, wraps back to 2.
        for (int i = 5; i <= 0xffff + 1; i++) id = signIn.begin("netbird");
        assertEquals(2, id);
    }

    @Test
    public void loginKeyIsStableAndRefusesADamagedRecord() {
        Context context = RuntimeEnvironment.getApplication();
        String key = LoginKey.load(context);
        // The key is 32 bytes, stored as base64 without line breaks.
        assertEquals(32, android.util.Base64.decode(key, android.util.Base64.NO_WRAP).length);
        // A second load returns the same key.
        assertEquals(key, LoginKey.load(context));
        // The key is kept wrapped in the signins preferences under the name wrapped.
        var preferences = context.getSharedPreferences("signins", Context.MODE_PRIVATE);
        byte[] wrapped = android.util.Base64.decode(preferences.getString("wrapped", null), android.util.Base64.NO_WRAP);
        // Flipping one bit in byte 20 of the record makes load return null rather than a different
        // key.
        wrapped[20] ^= 1;
        preferences.edit().putString("wrapped", android.util.Base64.encodeToString(wrapped, android.util.Base64.NO_WRAP)).commit();
        assertNull(LoginKey.load(context));
        // A record of only a few bytes is refused too.
        preferences.edit().putString("wrapped", "c2hvcnQ=").commit();
        assertNull(LoginKey.load(context));
    }
}
