/*
 * Runs a bundled native network service as a child process and talks to it by tab-separated text
 * lines: commands go to its standard input and events come back from its standard output. One
 * executor thread owns the command stream, so starting the process, sending the device key and
 * every later command happen in the order they were queued. A reader thread splits each output
 * line and hands it to the listener, which runs on that thread. Private IPv4 addresses of Wi-Fi
 * and Ethernet networks are tracked and resent as a lan command on every change. close stops new
 * commands, unregisters the callback and closes the stream after queued writes.
 */
package com.lannefen.lekaremote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;

final class NetworkClient {
    private final Consumer<String[]> listener;
    /**
     * A single thread keeps writes ordered, and the process start queued in the constructor runs
     * before any send.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor();
    private ConnectivityManager networks;
    private ConnectivityManager.NetworkCallback lanCallback;
    /**
     * Read and written only by tasks on the writer thread; null means no process or a broken pipe.
     */
    private OutputStream commands;
    /**
     * Volatile because the reader thread checks it while close sets it on another thread.
     */
    private volatile boolean closed;

    NetworkClient(Context context, Consumer<String[]> listener) {
        this.listener = listener;
        File binary = new File(context.getApplicationInfo().nativeLibraryDir,
                "liblekanetwork.so");
        // Without the binary no process starts and the constructor returns before LAN tracking, so
        // user commands later report that the Networks edition is needed.
        if (!binary.isFile()) return;
        File filesDirectory = context.getFilesDir();
        String temporaryDirectory = context.getCacheDir().getPath();
        writer.execute(() -> {
            ProcessBuilder builder = new ProcessBuilder(binary.getPath(), "0")
                    .directory(filesDirectory);
            builder.environment().put("HOME", filesDirectory.getPath());
            builder.environment().put("XDG_CONFIG_HOME", filesDirectory.getPath());
            builder.environment().put("TMPDIR", temporaryDirectory);
            String model = "unknown".equalsIgnoreCase(Build.MODEL) ? "" : Build.MODEL;
            // Prefix the manufacturer unless it is unknown or already part of the model.
            String deviceModel = "unknown".equalsIgnoreCase(Build.MANUFACTURER)
                    || model.regionMatches(true, 0, Build.MANUFACTURER, 0,
                    Build.MANUFACTURER.length())
                    ? model : Build.MANUFACTURER + " " + model;
            builder.environment().put("LEKA_ANDROID_MODEL", deviceModel);
            // Discarding error output means the process never blocks on a pipe nobody reads.
            builder.redirectError(new File("/dev/null"));
            Process process = null;
            try {
                process = builder.start();
                commands = process.getOutputStream();
                // Sent before any queued command, because it runs inside the same start task; if
                // loading fails, no key line is written.
                String deviceKey = LoginKey.load(context);
                if (deviceKey != null) {
                    commands.write(("device-key\t" + deviceKey + "\n")
                            .getBytes(StandardCharsets.US_ASCII));
                }
                commands.flush();
                Process started = process;
                new Thread(() -> receive(started), "LekaNetwork").start();
            } catch (IOException error) {
                // A process whose key could not be written is stopped and commands is cleared, so
                // later sends report the missing edition instead of writing.
                if (process != null) process.destroy();
                commands = null;
                listener.accept(new String[]{"error", "Could not start private networks."});
            }
        });
        watchLocalNetworks(context);
    }

    private void watchLocalNetworks(Context context) {
        networks = context.getSystemService(ConnectivityManager.class);
        if (networks == null) return;
        // Wi-Fi or Ethernet networks that are not VPNs.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        lanCallback = new ConnectivityManager.NetworkCallback() {
            private final Map<Network, String> addresses = new HashMap<>();

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                StringBuilder current = new StringBuilder();
                for (LinkAddress address : properties.getLinkAddresses()) {
                    if (address.getAddress() instanceof Inet4Address
                            && address.getAddress().isSiteLocalAddress()) {
                        current.append('\t').append(network.getNetworkHandle())
                                .append('@').append(address.getAddress().getHostAddress())
                                .append('/').append(address.getPrefixLength());
                    }
                }
                addresses.put(network, current.toString());
                publish();
            }

            @Override
            public void onLost(Network network) {
                addresses.remove(network);
                publish();
            }

            private void publish() {
                StringBuilder command = new StringBuilder("lan");
                for (String part : addresses.values()) command.append(part);
                // The full set is sent every time, for example lan plus one field per address, or
                // just lan when no network remains.
                send(command.toString());
            }
        };
        try {
            networks.registerNetworkCallback(request, lanCallback);
        } catch (RuntimeException ignored) {
            lanCallback = null;
        }
    }

    private void receive(Process process) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // closed is checked after each read, so lines arriving once close is called are
            // dropped.
            while ((line = input.readLine()) != null && !closed) {
                String[] parts = line.split("\t", -1);
                // The -1 limit keeps trailing empty fields; only lines with two to five fields
                // reach the listener.
                if (parts.length < 2 || parts.length > 5) continue;
                listener.accept(parts);
            }
        } catch (IOException ignored) {
        } finally {
            process.destroy();
            // An unexpected end reports a stopped state and a general error; an end after close
            // stays silent.
            if (!closed) {
                listener.accept(new String[]{"state", "netbird", "error",
                    "Network service stopped."});
                listener.accept(new String[]{"error",
                    "Network service stopped. Reopen Leka Remote."});
            }
        }
    }

    static boolean privateOrigin(String origin) {
        // A private origin is https, a 32-hex-character label, one of two accepted network names,
        // then the .leka.invalid suffix.
        return origin != null && origin.matches("https://[a-f0-9]{32}\\.(netbird|tailscale)\\.leka\\.invalid");
    }

    void control(String action, String account) {
        // Only listed actions are forwarded; start and disconnect need one of the two accepted
        // network names.
        if (("start".equals(action) || "disconnect".equals(action))
                && ("netbird".equals(account) || "tailscale".equals(account))) {
            send(action + "\t" + account);
        } else if ("verify".equals(action) && account != null
                && account.matches("[^\\p{Cntrl}]{1,24}")) {
            send("verify\t" + account);
        } else if ("refresh".equals(action) || "account".equals(action)
                || "sync".equals(action)) {
            send(action);
        }
    }

    void open(String origin) {
        if (privateOrigin(origin)) send("open\t" + origin);
    }

    /**
     * Sharing the lock with close means no task is queued after the executor is shut down.
     */
    private synchronized void send(String line) {
        if (closed) return;
        writer.execute(() -> {
            if (commands == null) {
                // Without a process, refresh and lan updates are dropped silently while other
                // commands report an error.
                if (!line.equals("refresh") && !line.startsWith("lan")) {
                    listener.accept(new String[]{"error", "This desktop needs the Networks edition."});
                }
                return;
            }
            try {
                commands.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                commands.flush();
            } catch (IOException disconnected) {
                // After a failed write the stream is dropped, so every later command reports the
                // error instead.
                commands = null;
            }
        });
    }

    synchronized void close() {
        closed = true;
        if (lanCallback != null) networks.unregisterNetworkCallback(lanCallback);
        // Queued behind earlier writes, so pending commands are sent before the stream closes;
        // shutdown still lets queued tasks run.
        writer.execute(() -> {
            try {
                if (commands != null) commands.close();
            } catch (IOException ignored) {
            }
        });
        writer.shutdown();
    }

    /**
     * JSONArray escapes each part, so the result can be placed directly inside a script call.
     */
    static String json(String[] parts) {
        JSONArray array = new JSONArray();
        for (String part : parts) array.put(part);
        return array.toString();
    }
}
