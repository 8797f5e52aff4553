/*
 * Listens for UDP announcements from desktops on port 7445 and keeps, for each sender address, the
 * newest link that sender may be reached at. start() runs listen() on a background thread that
 * holds a Wi-Fi multicast lock when it can get one. Each packet goes through accept(), which
 * parses the text, caps and rate-limits senders under the object's lock, and then checks outside
 * the lock that the sender is on a local Wi-Fi or Ethernet subnet or, for Tailscale addresses, on
 * a VPN network. The changed callback runs whenever a sender's link appears, changes origin or is
 * withdrawn; snapshot() reads the live links, and stop() closes the socket to end the loop.
 */
package com.lannefen.lekaremote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class DesktopAnnouncements {
  /**
   * MAX_PACKET limits announcement text in bytes, and MAX_SENDERS limits how many addresses the
   * map tracks at once.
   */
  private static final int PORT = 7445, MAX_PACKET = 160, MAX_SENDERS = 64;
  /**
   * A sender whose last counted packet is 35 seconds old is dropped by expire(), taking its link
   * out of snapshots.
   */
  private static final long EXPIRY = TimeUnit.SECONDS.toNanos(35);
  /**
   * The host must have exactly two labels before ts.net, and the optional port is 3 to 5 digits
   * with no leading zero.
   */
  private static final Pattern TAILSCALE = Pattern.compile("LEKA/1 TS (?i:[a-z0-9-]{1,63}\\.[a-z0-9-]{1,63}\\.ts\\.net)(:[1-9][0-9]{2,4})?");
  /**
   * Matches ports 1000 to 99999 as text; parse() narrows this to 1024 to 65535.
   */
  private static final Pattern LAN = Pattern.compile("LEKA/1 LAN [1-9][0-9]{3,4}");
  private final Map<InetAddress, Sender> senders = new HashMap<>();
  private DatagramSocket socket;
  private boolean stopped;

  static DesktopAnnouncements start(Context context, Runnable changed) {
    Context app = context.getApplicationContext();
    DesktopAnnouncements announcements = new DesktopAnnouncements();
    new Thread(() -> {
      WifiManager.MulticastLock lock = null;
      try {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        if (wifi != null) { lock = wifi.createMulticastLock("LekaRemote:discovery"); lock.acquire(); }
      } catch (SecurityException ignored) {}
      try {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Blocks until the socket is closed or fails, after which the finally releases the
        // multicast lock.
        announcements.listen(address -> onNetwork(cm, address), changed);
      } finally { if (lock != null && lock.isHeld()) lock.release(); }
    }, "Desktop announcements").start();
    return announcements;
  }
  /**
   * Closing the socket makes the blocked receive() throw, which ends listen().
   */
  synchronized void stop() { stopped = true; if (socket != null) socket.close(); senders.clear(); }
  void listen(Predicate<InetAddress> attached, Runnable changed) {
    try (DatagramSocket listener = new DatagramSocket(null)) {
      // Binding under the lock with a stopped check means a stop() that runs first prevents the
      // bind, and a later stop() finds the socket and closes it.
      synchronized (this) {
        if (stopped) return;
        listener.bind(new InetSocketAddress("0.0.0.0", PORT));
        socket = listener;
      }
      // The extra byte lets an oversized datagram fill 161 bytes and be rejected at the length
      // check, instead of being cut to a prefix that might still match.
      byte[] b = new byte[MAX_PACKET + 1];
      DatagramPacket packet = new DatagramPacket(b, b.length);
      while (!listener.isClosed()) {
        // receive() shrinks the packet length to the last datagram's size, so it is reset before
        // every call.
        packet.setLength(b.length);
        listener.receive(packet);
        if (packet.getLength() <= MAX_PACKET &&
          accept(packet.getAddress(), new String(b, 0, packet.getLength(), StandardCharsets.US_ASCII), attached, System.nanoTime())) changed.run();
      }
    } catch (IOException | SecurityException ignored) {}
  }

  static HostLink parse(InetAddress address, String value) {
    if (!(address instanceof Inet4Address)) return null;
    try {
      if (address.isSiteLocalAddress() && LAN.matcher(value).matches()) {
        int port = Integer.parseInt(value.substring(11));
        return port < 1024 ? null : HostLink.parse("http://" + address.getHostAddress() + ":" + port);
      }
      if (tailscale(address) && TAILSCALE.matcher(value).matches()) {
        // The prefix and host contain no colon, so a colon exists only when a port was given; with
        // no port, 443 is assumed.
        int separator = value.lastIndexOf(':'), port = separator < 0 ? 443 : Integer.parseInt(value.substring(separator + 1));
        return port == 443 || port >= 1024 ? HostLink.parse("https://" + value.substring("LEKA/1 TS ".length())) : null;
      }
    } catch (IllegalArgumentException ignored) {}
    return null;
  }

  private static boolean tailscale(InetAddress address) {
    byte[] b = address.getAddress();
    return b.length == 4 && b[0] == 100 && (b[1] & 0xc0) == 64;
  }

  static boolean sameSubnet(InetAddress local, InetAddress remote, int prefix) {
    if (!(local instanceof Inet4Address) || !(remote instanceof Inet4Address) ||
      !local.isSiteLocalAddress() || !remote.isSiteLocalAddress() || prefix < 1 || prefix > 30 ||
      local.equals(remote)) return false;
    // Prefix is limited to 1..30 because Java masks the shift count: a prefix of 0 would shift by
    // 32 and leave all ones, and /31 and /32 have no separate host addresses.
    int mask = 0xffffffff << (32 - prefix), local4 = ByteBuffer.wrap(local.getAddress()).getInt(), remote4 = ByteBuffer.wrap(remote.getAddress()).getInt();
    return (local4 & mask) == (remote4 & mask) && (local4 & ~mask) != 0 && (local4 & ~mask) != ~mask;
  }

  private static boolean onNetwork(ConnectivityManager cm, InetAddress remote) {
    boolean tailscale = tailscale(remote);
    for (Network network : cm.getAllNetworks()) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      // Tailscale senders are matched only against VPN networks; all other senders only against
      // non-VPN Wi-Fi or Ethernet networks.
      if (caps == null || tailscale != caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
        (!tailscale && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
          !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
      LinkProperties links = cm.getLinkProperties(network);
      if (links == null) continue;
      for (LinkAddress link : links.getLinkAddresses()) {
        InetAddress address = link.getAddress();
        // A Tailscale sender needs this device to hold its own Tailscale address; a sender equal
        // to that address does not match.
        if (tailscale ? tailscale(address) && !remote.equals(address) :
          sameSubnet(remote, address, link.getPrefixLength())) return true;
      }
    }
    return false;
  }

  boolean accept(InetAddress sender, String value, Predicate<InetAddress> attached, long now) {
    HostLink link = parse(sender, value);
    if (link == null) return false;
    Sender state;
    synchronized (this) {
      if (stopped) return false;
      expire(now);
      state = senders.get(sender);
      // After expiry has freed space, a new sender is refused once 64 are tracked.
      if (state == null && senders.size() >= MAX_SENDERS) return false;
      if (state == null) senders.put(sender, state = new Sender());
      else if (now - state.lastSeen < TimeUnit.SECONDS.toNanos(5)) return false;
      state.lastSeen = now;
    }
    // The network check and DNS lookup may block, so they run without the lock.
    boolean accepted = attached.test(sender);
    if (accepted && tailscale(sender)) {
      accepted = false;
      // The announced Tailscale name must resolve to the sender's own address; a failed lookup
      // leaves the sender rejected.
      try { accepted = Arrays.asList(InetAddress.getAllByName(link.label)).contains(sender); } catch (IOException ignored) {}
    }
    synchronized (this) {
      // stop() may have run during the unlocked checks.
      if (stopped) return false;
      HostLink previous = state.link;
      state.link = accepted ? link : null;
      // Returns true when the link is newly accepted, when it is accepted with a different origin,
      // or when a previously accepted link is withdrawn.
      return accepted ? previous == null || !link.origin.equals(previous.origin) : previous != null;
    }
  }

  private void expire(long now) { senders.values().removeIf(s -> now - s.lastSeen >= EXPIRY); }
  synchronized List<HostLink> snapshot() {
    expire(System.nanoTime());
    List<HostLink> result = new ArrayList<>();
    for (Sender sender : senders.values()) if (sender.link != null) result.add(sender.link);
    return result;
  }
  private static final class Sender { HostLink link; long lastSeen; }
}
