/*
 * Exercises desktop discovery from the launcher's side. Loopback HTTP servers from DesktopStandIn,
 * or small handlers, act as desktops. Leka.refresh is called as the page would call it, and the
 * test waits for the updateDevices script whose snapshot is marked done. The static helpers are
 * checked directly too: peer admits a Tailscale origin only on the given tailnet at port 7443, and
 * directCookie picks one direct-link cookie out of a Cookie header. Every server a test opens is
 * recorded in servers, so stop shuts it down after the test.
 */
package com.lannefen.lekaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DesktopStandIn;

@RunWith(RobolectricTestRunner.class)
public class DesktopDiscoveryTest {
    /**
     * Servers opened by the current test; stop shuts them all after each test, even when an
     * assertion failed.
     */
    private final List<HttpServer> servers = new java.util.ArrayList<>();

    @After
    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    /**
     * Port 0 lets the system choose a free port, and the returned origin uses that port on
     * 127.0.0.1.
     */
    private String desktop(String name, boolean locked) throws Exception {
        HttpServer server = DesktopStandIn.start(0, name, locked, List.of());
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Calls Leka.refresh as the page does and returns the final updateDevices snapshot. */
    static JSONObject refresh(MainActivity activity, String... origins) throws Exception {
        // The origins go in as one JSON array string, the single argument that refresh is called
        // with here.
        MainActivityTest.call(activity, "refresh", new JSONArray(origins).toString());
        // A one-element array lets the lambda below hand back the snapshot it parsed.
        JSONObject[] snapshot = new JSONObject[1];
        MainActivityTest.await(() -> {
            String script = MainActivityTest.lastScript(activity);
            // Other scripts evaluated on the page are passed over until an updateDevices call is
            // the latest.
            if (!script.startsWith("updateDevices(")) return false;
            try {
                // 14 is the length of "updateDevices(" and the last character is the closing
                // parenthesis. Wrapping the argument in brackets lets JSONArray decode the JSON
                // string literal, so updateDevices("{...}") yields the text {...}.
                String text = new JSONArray("[" + script.substring(14, script.length() - 1) + "]").getString(0);
                snapshot[0] = new JSONObject(text);
                // Earlier snapshots carry done false, so the wait continues until the final one
                // arrives.
                return snapshot[0].getBoolean("done");
            } catch (org.json.JSONException error) {
                // A script that will not parse fails the test at once instead of being polled
                // again.
                throw new AssertionError(error);
            }
        });
        return snapshot[0];
    }

    @Test
    public void refreshFindsTheDesktop() throws Exception {
        String origin = desktop("Studio", false);
        JSONArray devices = refresh(MainActivityTest.start(), origin).getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals(origin, device.getString("origin"));
        assertEquals("Studio", device.getString("name"));
        assertEquals("desktop", device.getString("deviceType"));
        // An unlocked desktop is listed without needing sign-in.
        assertFalse(device.getBoolean("requiresAuth"));
    }

    @Test
    public void lockedDesktopRequiresAuthWhileDeadAndForeignOriginsAreLeftOut() throws Exception {
        String locked = desktop("Office", true);
        // A loopback server whose JSON names another service, so the refresh can show that such
        // origins are dropped.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servers.add(other);
        other.createContext("/", exchange -> {
            byte[] body = "{\"service\":\"printer\",\"name\":\"Printer\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        HttpServer dead = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Binding a server and then stopping it leaves a port with nothing listening, so this
        // origin is dead.
        String deadOrigin = "http://127.0.0.1:" + dead.getAddress().getPort();
        dead.stop(0);
        JSONArray devices = refresh(MainActivityTest.start(), deadOrigin,
                "http://127.0.0.1:" + other.getAddress().getPort(), locked).getJSONArray("devices");
        // Of the three origins, only the locked desktop becomes a device.
        assertEquals(1, devices.length());
        assertEquals(locked, devices.getJSONObject(0).getString("origin"));
        assertEquals("Office", devices.getJSONObject(0).getString("name"));
        assertTrue(devices.getJSONObject(0).getBoolean("requiresAuth"));
    }

    @Test
    public void peersMustBeOnTheSameTailnetAtPort7443() {
        assertEquals("https://studio.cat-fish.ts.net:7443",
                DesktopDiscovery.peer("cat-fish.ts.net", "https://studio.cat-fish.ts.net:7443").origin);
        // A different tailnet, a missing :7443, plain http and an extra label in front of the host
        // are all refused.
        assertNull(DesktopDiscovery.peer("cat-fish.ts.net", "https://studio.other.ts.net:7443"));
        assertNull(DesktopDiscovery.peer("cat-fish.ts.net", "https://studio.cat-fish.ts.net"));
        assertNull(DesktopDiscovery.peer("cat-fish.ts.net", "http://studio.cat-fish.ts.net:7443"));
        assertNull(DesktopDiscovery.peer("cat-fish.ts.net", "https://a.studio.cat-fish.ts.net:7443"));
        assertNull(DesktopDiscovery.peer("cat-fish.ts.net", 7443));
    }

    @Test
    public void directCookieTakesTheFirstWellFormedOne() {
        // 32 hex digits in mixed case, the shape a direct cookie value has in these cases.
        String hex = "0123456789abcdef0123456789ABCDEF";
        // xyz is not well formed and is skipped. The tailremote_direct cookie comes before the
        // second lekaremote_direct, so it is the one returned, as name=value.
        assertEquals("tailremote_direct=" + hex,
                DesktopDiscovery.directCookie("a=1; lekaremote_direct=xyz; tailremote_direct=" + hex + "; lekaremote_direct=" + hex));
        // 33 hex digits are refused, so the length must match exactly.
        assertNull(DesktopDiscovery.directCookie("lekaremote_direct=" + hex + "0"));
        // A null header gives null.
        assertNull(DesktopDiscovery.directCookie(null));
    }
}
