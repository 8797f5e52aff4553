/*
 * Turns typed addresses and links into a canonical origin, a full URL and a host label, rejecting
 * anything that is not a plain http or https host. When input has no scheme, parse() chooses the
 * scheme and port from the host and port; explicit URLs keep their own. sameOrigin() compares
 * another absolute URL's origin through the same parsing.
 */
package com.lannefen.lekaremote;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class HostLink {
  final String origin, url, label;

  private HostLink(String scheme, String host, int port, URI original) {
    label = host;
    int defaultPort = scheme.equals("https") ? 443 : 80;
    origin = scheme + "://" + host + (port == defaultPort ? "" : ":" + port);
    String path = original.getRawPath(); if (path.isEmpty()) path = "/";
    url = origin + path + (original.getRawQuery() == null ? "" : "?" + original.getRawQuery()) +
      (original.getRawFragment() == null ? "" : "#" + original.getRawFragment());
  }

  private static boolean absolute(String value) {
    return value.regionMatches(true, 0, "https://", 0, 8) || value.regionMatches(true, 0, "http://", 0, 7);
  }
  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Enter a computer address or paste a Leka Remote link.");
  }
  static HostLink parse(String input) {
    if (input == null || input.indexOf('\\') >= 0) throw invalid();
    for (int i = 0; i < input.length(); i++) if (Character.isISOControl(input.charAt(i))) throw invalid();
    String value = input.trim(); boolean explicit = absolute(value);
    if (!explicit) {
      String authority = value.split("[/?#]", 2)[0];
      if (authority.matches("(?i)(javascript|data|content|file|intent|blob|about):.*")) throw invalid();
      // The text before any path holds two or more colons only for a bare IPv6 address, so it is
      // bracketed: "fe80::1" becomes "[fe80::1]", while "host:7444" is left alone.
      if (!authority.startsWith("[") && authority.indexOf(':') != authority.lastIndexOf(':')) value = "[" + authority + "]" + value.substring(authority.length());
      value = "https://" + value;
    }
    URI uri; try { uri = new URI(value).parseServerAuthority(); } catch (URISyntaxException e) { throw invalid(); }
    int port = uri.getPort();
    // Rejects user info, an empty port after a colon, IPv6 zone ids, and ports 0 or above 65535.
    if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawAuthority().endsWith(":") ||
      uri.getHost().contains("%") || port == 0 || port > 65535) throw invalid();
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    boolean ipv4 = host.matches("[0-9.]+");
    if (host.matches("0x[0-9a-f]+") || ipv4 && !host.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}")) throw invalid();
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    if (!explicit) {
      boolean direct = host.startsWith("[") || ipv4 || host.equals("localhost") || host.endsWith(".local");
      boolean cleartext = port == 7444 || port == 80 || direct && port != 7443 && port != 443;
      scheme = cleartext ? "http" : "https";
      if (port == -1) port = cleartext ? 7444 : 7443;
    } else if (port == -1) port = scheme.equals("https") ? 443 : 80;
    return new HostLink(scheme, host, port, uri);
  }
  boolean sameOrigin(String value) {
    if (value == null || !absolute(value)) return false;
    // Only absolute URLs are compared, and one that fails to parse counts as a different origin.
    try { return origin.equals(parse(value).origin); } catch (IllegalArgumentException ignored) { return false; }
  }
}
