/*
 * Probes desktop origins over HTTP to build the device list, publishing JSON snapshots as results
 * arrive. refresh() cancels any running scan and runs scan() on a single coordinator thread, which
 * fans probes out to six workers. Announced links go first, then known origins from a JSON array,
 * then same-tailnet peers that Tailscale desktops report. Each probe fetches /api/device through
 * get(), which caps size and time and may send a stored direct-access cookie. Partial snapshots
 * carry done false; the final one, published within about ten seconds unless the scan is
 * interrupted, carries done true.
 */
package com.lannefen.lekaremote;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DesktopDiscovery {
  /**
   * MAX_SEEDS caps the known entries read, MAX_PEERS caps peer probes per scan, and MAX_BYTES caps
   * both the known JSON length and each response body.
   */
  private static final int MAX_SEEDS = 64, MAX_PEERS = 64, MAX_BYTES = 32768;
  /**
   * Group 1 is the tailnet suffix, and the host must have exactly one label in front of it.
   */
  private static final Pattern TAILNET = Pattern.compile("[a-z0-9-]+\\.([a-z0-9-]+\\.ts\\.net)");
  /**
   * KNOWN allows the LAN cookie; any source except PEER allows fetching a peer list.
   */
  private enum Source { KNOWN, ANNOUNCED, PEER }
  /**
   * device stays null when the origin is not a matching service, so the scan skips it.
   */
  private static final class Probe { JSONObject device; JSONArray peers; String tailnet; }
  private final ExecutorService coordinator = Executors.newSingleThreadExecutor();
  private final ExecutorService workers = Executors.newFixedThreadPool(6);
  private Future<?> current;
  synchronized void refresh(String known, List<HostLink> announced, BiConsumer<String, Boolean> publish) {
    cancel();
    if (coordinator.isShutdown()) return;
    current = coordinator.submit(() -> scan(known, announced, publish));
  }
  /**
   * Cancelling with interruption stops the coordinator; scan() then cancels its pending probes and
   * skips the final publish.
   */
  synchronized void cancel() { if (current != null) current.cancel(true); current = null; }
  synchronized void close() { cancel(); coordinator.shutdownNow(); workers.shutdownNow(); }

  private void scan(String knownJson, List<HostLink> announced, BiConsumer<String, Boolean> publish) {
    ExecutorCompletionService<Probe> completed = new ExecutorCompletionService<>(workers);
    Set<Future<Probe>> pending = new HashSet<>(); Set<String> queued = new HashSet<>(); JSONArray devices = new JSONArray();
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    try {
      // A null or over-long list counts as empty. Invalid JSON throws before any probe is
      // submitted, so that scan publishes only an empty final snapshot.
      JSONArray known = new JSONArray(knownJson == null || knownJson.length() > MAX_BYTES ? "[]" : knownJson);
      Map<String, HostLink> seeds = new LinkedHashMap<>();
      // Only the first 64 entries are read, and duplicate origins collapse in insertion order.
      for (int i = 0; i < Math.min(MAX_SEEDS, known.length()); i++) {
        HostLink link = origin(known.opt(i));
        if (link != null) seeds.put(link.origin, link);
      }
      // Announced links are probed first, and queued keeps each origin to a single probe. An
      // announced link that is also known is probed as KNOWN so its cookie can be sent.
      for (HostLink link : announced) if (queued.add(link.origin))
        pending.add(completed.submit(() -> probe(link, seeds.containsKey(link.origin) ? Source.KNOWN : Source.ANNOUNCED)));
      for (HostLink link : seeds.values()) if (queued.add(link.origin))
        pending.add(completed.submit(() -> probe(link, Source.KNOWN)));
      // The peer budget is shared by the whole scan.
      int budget = MAX_PEERS;
      while (!pending.isEmpty()) {
        // The timeout is the time left. Once the deadline has passed it is non-positive, and poll
        // returns only a probe that has already finished.
        Future<Probe> next = completed.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        // null means the deadline passed with probes still running; the finally block cancels
        // them.
        if (next == null) break;
        pending.remove(next);
        Probe probe; try { probe = next.get(); } catch (ExecutionException ignored) { continue; }
        if (probe.device == null) continue;
        devices.put(probe.device);
        // Only peers not already queued use up budget, and reading stops when the budget reaches
        // zero.
        if (probe.peers != null) for (int i = 0; i < probe.peers.length() && budget > 0; i++) {
          HostLink peer = peer(probe.tailnet, probe.peers.opt(i));
          if (peer != null && queued.add(peer.origin)) {
            budget--; pending.add(completed.submit(() -> probe(peer, Source.PEER)));
          }
        }
        // Partial snapshots are sent only while probes remain; the last result arrives through the
        // final done=true publish.
        if (!pending.isEmpty() && !Thread.currentThread().isInterrupted())
          publish.accept(snapshot(devices, false), false);
      }
    } catch (JSONException ignored) {} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    finally { for (Future<Probe> f : pending) f.cancel(true); }
    if (!Thread.currentThread().isInterrupted()) publish.accept(snapshot(devices, true), true);
  }

  private static String snapshot(JSONArray devices, boolean done) {
    return "{\"devices\":" + devices + ",\"done\":" + done + "}";
  }
  private static HostLink origin(Object value) {
    if (!(value instanceof String) || ((String) value).length() > 300) return null;
    try {
      HostLink link = HostLink.parse((String) value);
      return link.origin.equals(value) && !link.label.endsWith(".leka.invalid") ? link : null;
    } catch (IllegalArgumentException ignored) { return null; }
  }
  static HostLink peer(String tailnet, Object value) {
    HostLink link = origin(value); if (link == null || !link.origin.equals("https://" + link.label + ":7443")) return null;
    Matcher m = TAILNET.matcher(link.label); return m.matches() && m.group(1).equals(tailnet) ? link : null;
  }
  /**
   * Errors from the /api/device request propagate, and scan() drops them as ExecutionException.
   */
  private static Probe probe(HostLink link, Source source) throws IOException, JSONException {
    Probe result = new Probe(); long start = System.nanoTime();
    boolean lan = link.origin.startsWith("http://");
    // The cookie is sent only to cleartext origins that came from the known list.
    JSONObject device = get(link.origin + "/api/device", lan && source == Source.KNOWN);
    Object service = device.opt("service");
    if (!"lekaremote".equals(service) && !"tailremote".equals(service)) return result;
    // Latency covers only the /api/device request and has a floor of 1 ms.
    long latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    String reported = device.opt("name") instanceof String ? device.getString("name").trim() : "";
    // Falls back to the host label when the name is empty, longer than 100 characters, or contains
    // control, format or URL/markup characters.
    if (reported.isEmpty() || reported.length() > 100 || reported.matches("(?s).*[\\p{Cc}\\p{Cf}<>?&#=].*")) reported = link.label;
    result.device = new JSONObject().put("origin", link.origin).put("name", reported)
      .put("requiresAuth", lan && Boolean.TRUE.equals(device.opt("authRequired")))
      .put("viewing", Boolean.TRUE.equals(device.opt("viewing")))
      .put("deviceType", "laptop".equals(device.opt("deviceType")) ? "laptop" : "desktop")
      .put("latencyMs", Math.max(1, latency));
    Matcher m = TAILNET.matcher(link.label);
    // Peer lists come only from https tailnet hosts that were not themselves found as peers, so
    // peer discovery goes one hop deep. A failed list leaves the device result intact.
    if (source != Source.PEER && !lan && m.matches() && !Thread.currentThread().isInterrupted()) try {
      result.tailnet = m.group(1); result.peers = get(link.origin + "/api/desktops", false).optJSONArray("desktops");
    } catch (IOException | JSONException ignored) {}
    return result;
  }
  // Picks the first well-formed direct-access cookie from a cookie header.
  static String directCookie(String raw) {
    if (raw == null) return null;
    for (String part : raw.split(";")) {
      String trim = part.trim();
      if (trim.matches("(leka|tail)remote_direct=[a-fA-F0-9]{32}")) return trim;
    }
    return null;
  }

  private static JSONObject get(String url, boolean sendCookie) throws IOException, JSONException {
    // Returns the parsed JSON body, or a synthesized hint for a locked cleartext desktop. Any
    // other failure throws.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Redirects are not followed, so a 3xx status counts as non-200 and throws.
      c.setConnectTimeout(1800); c.setReadTimeout(2000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
      c.setRequestProperty("Accept", "application/json");
      if (sendCookie) {
        String cookie = directCookie(CookieManager.getInstance().getCookie(url));
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
      }
      int status = c.getResponseCode();
      // A locked desktop is a 401 on http carrying the discovery header "1". It is reported as a
      // lekaremote service that requires auth rather than as a failure.
      boolean locked = status == 401 && url.startsWith("http://") && "1".equals(c.getHeaderField("X-LekaRemote-Discovery"));
      if (!locked && status != 200) throw new IOException();
      JSONObject lockedHint = locked ? new JSONObject().put("service", "lekaremote").put("authRequired", true) : null;
      try (InputStream stream = locked ? c.getErrorStream() : c.getInputStream()) {
        if (stream == null && locked) return lockedHint;
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[2048];
        for (int n; (n = stream.read(b)) != -1;) {
          // Aborts when the thread is interrupted or the body would exceed 32768 bytes.
          if (Thread.currentThread().isInterrupted() || out.size() + n > MAX_BYTES) throw new IOException();
          out.write(b, 0, n);
        }
        if (locked && out.size() == 0) return lockedHint;
        JSONObject result = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // A locked desktop may still report its name.
        if (locked && result.opt("name") instanceof String) lockedHint.put("name", result.getString("name"));
        return locked ? lockedHint : result;
      }
    } finally { c.disconnect(); }
  }
}
