/*
 * Checks under Robolectric how DesktopAnnouncements turns a sender address and an announcement
 * line into a HostLink origin. It also checks how accept throttles, expires, caps and withdraws
 * each sender's link, and when sameSubnet treats two addresses as hosts of one private subnet.
 * Each accept call is given an explicit nanoTime value, so the tests step the clock by whole
 * seconds instead of sleeping.
 */
package com.lannefen.lekaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesktopAnnouncementsTest {
    /**
     * One second in nanoseconds, the unit of the now argument that accept takes.
     */
    private static final long SECOND = TimeUnit.SECONDS.toNanos(1);

    private static InetAddress at(String address) throws Exception {
        return InetAddress.getByName(address);
    }

    /**
     * Reduces parse to the origin string, or null when the line is refused, so each case below is
     * one expected origin or one rejection.
     */
    private static String origin(String sender, String text) throws Exception {
        HostLink link = DesktopAnnouncements.parse(at(sender), text);
        return link == null ? null : link.origin;
    }

    @Test
    public void parseAcceptsLanAndTailscaleLinesFromTheirNetworksOnly() throws Exception {
        assertEquals("http://192.168.1.5:7444", origin("192.168.1.5", "LEKA/1 LAN 7444"));
        // Port 1000 is refused where 7444 is accepted.
        assertNull(origin("192.168.1.5", "LEKA/1 LAN 1000"));
        assertNull(origin("8.8.8.8", "LEKA/1 LAN 7444"));
        // A trailing space makes the line fail, so the text must match exactly.
        assertNull(origin("192.168.1.5", "LEKA/1 LAN 7444 "));
        // A TS line without a port yields an https origin with no port; with :7443 the port is
        // kept.
        assertEquals("https://studio.cat-fish.ts.net", origin("100.101.1.2", "LEKA/1 TS studio.cat-fish.ts.net"));
        assertEquals("https://studio.cat-fish.ts.net:7443", origin("100.101.1.2", "LEKA/1 TS studio.cat-fish.ts.net:7443"));
        // An explicit port of 999 is refused on a TS line.
        assertNull(origin("100.101.1.2", "LEKA/1 TS studio.cat-fish.ts.net:999"));
        // A name with nothing in front of the tailnet name is refused.
        assertNull(origin("100.101.1.2", "LEKA/1 TS cat-fish.ts.net"));
        // Each kind of line counts only from its own network: a TS line from a 192.168 sender and
        // a LAN line from a 100.x sender are both refused.
        assertNull(origin("192.168.1.5", "LEKA/1 TS studio.cat-fish.ts.net"));
        assertNull(origin("100.101.1.2", "LEKA/1 LAN 7444"));
        // The IPv6 loopback sender is refused as well.
        assertNull(origin("::1", "LEKA/1 LAN 7444"));
    }

    @Test
    public void acceptRateLimitsExpiresAndWithdraws() throws Exception {
        DesktopAnnouncements announcements = new DesktopAnnouncements();
        long now = System.nanoTime();
        InetAddress sender = at("192.168.1.5");
        assertTrue(announcements.accept(sender, "LEKA/1 LAN 7444", address -> true, now));
        // Within five seconds even a changed link is ignored.
        assertFalse(announcements.accept(sender, "LEKA/1 LAN 7450", address -> true, now + SECOND));
        // Six seconds after the first accepted line, the changed port is taken and accept returns
        // true.
        assertTrue(announcements.accept(sender, "LEKA/1 LAN 7450", address -> true, now + 6 * SECOND));
        // At 12 s, six seconds after the last change, repeating the same link returns false.
        assertFalse(announcements.accept(sender, "LEKA/1 LAN 7450", address -> true, now + 12 * SECOND));
        assertEquals("http://192.168.1.5:7450", announcements.snapshot().get(0).origin);
        // A sender no longer on this network withdraws its link.
        assertTrue(announcements.accept(sender, "LEKA/1 LAN 7450", address -> false, now + 18 * SECOND));
        // After the withdrawal the snapshot holds no links.
        assertTrue(announcements.snapshot().isEmpty());
    }

    @Test
    public void acceptCapsSendersUntilTheyExpire() throws Exception {
        DesktopAnnouncements announcements = new DesktopAnnouncements();
        long now = System.nanoTime() - 40 * SECOND;
        // Fills the table with 64 distinct 10.0.0.x senders, and each one is accepted.
        for (int i = 1; i <= 64; i++) {
            assertTrue(announcements.accept(at("10.0.0." + i), "LEKA/1 LAN 7444", address -> true, now));
        }
        // A 65th sender one second later is refused, so the table holds at most 64 senders.
        assertFalse(announcements.accept(at("10.0.1.1"), "LEKA/1 LAN 7444", address -> true, now + SECOND));
        // At 35 s the first 64 senders have expired, so the new sender is admitted and the
        // snapshot then holds only it.
        assertTrue(announcements.accept(at("10.0.1.1"), "LEKA/1 LAN 7444", address -> true, now + 35 * SECOND));
        assertEquals(1, announcements.snapshot().size());
    }

    @Test
    public void sameSubnetNeedsTwoDistinctPrivateHostsUnderTheMask() throws Exception {
        assertTrue(DesktopAnnouncements.sameSubnet(at("192.168.1.5"), at("192.168.1.9"), 24));
        assertFalse(DesktopAnnouncements.sameSubnet(at("192.168.1.5"), at("192.168.2.9"), 24));
        // The same address twice is not a pair of distinct hosts.
        assertFalse(DesktopAnnouncements.sameSubnet(at("192.168.1.5"), at("192.168.1.5"), 24));
        // The network address .0 and the broadcast address .255 of a /24 do not count as hosts.
        assertFalse(DesktopAnnouncements.sameSubnet(at("192.168.1.0"), at("192.168.1.9"), 24));
        assertFalse(DesktopAnnouncements.sameSubnet(at("192.168.1.255"), at("192.168.1.9"), 24));
        // Under /31, .4 and .5 fall in the same block, yet the pair is refused.
        assertFalse(DesktopAnnouncements.sameSubnet(at("192.168.1.5"), at("192.168.1.4"), 31));
        // Public addresses never share a subnet here, even under the same /24.
        assertFalse(DesktopAnnouncements.sameSubnet(at("8.8.8.8"), at("8.8.8.9"), 24));
    }
}
