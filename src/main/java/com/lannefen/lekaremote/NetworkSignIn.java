/*
 * Tracks one pending sign-in: begin stores the provider and issues a request id, dismissed drops
 * it, and finished returns that id only for an "online" result, otherwise 0.
 */
package com.lannefen.lekaremote;

final class NetworkSignIn {
	private static final int FIRST = 1;
	private String provider;
	private int request = FIRST;

	int begin(String value) {
		provider = value;
		// Ids run 2 to 0xffff and wrap back to 2, so 0 and 1 are never returned.
		request = request == 0xffff ? FIRST + 1 : request + 1;
		return request;
	}

	void dismissed(int value) {
		if (value == request) provider = null;
	}
	int finished(String target, String result) {
		if (provider == null || !provider.equals(target))
			return 0;
		if ("error".equals(result) || "off".equals(result))
			provider = null;
		if (!"online".equals(result))
			return 0;
		provider = null;
		return request;
	}
}
