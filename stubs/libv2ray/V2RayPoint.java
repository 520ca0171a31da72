// Stand-in for the Go-mobile core's libv2ray.V2RayPoint (the core is not served here). It carries
// no traffic: runLoop reads the configuration and drives the support set as the core does, and
// the delay measurements time a TCP connect to each node's outbound server. Not the real core.
package libv2ray;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class V2RayPoint {
    private final V2RayVPNServiceSupportsSet supportSet;
    private final Set<Future<JSONObject>> pending = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private String configureFileContent = "";
    private String directConfigure = "";
    private int routingMode;

    V2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public boolean isRunning() {
        return running;
    }

    public void setConfigureFileContent(String content) {
        configureFileContent = content;
    }

    public void setRoutingMode(int mode) {
        routingMode = mode;
    }

    public void setDirectConfigure(String content) {
        directConfigure = content;
    }

    public synchronized void runLoop(boolean prefIPv6) throws Exception {
        if (running) return;
        new JSONObject(configureFileContent);
        if (!directConfigure.isEmpty()) new JSONObject(directConfigure);
        if (supportSet.prepare() != 0) throw new Exception("prepare failed");
        if (supportSet.setup("") != 0) throw new Exception("setup failed");
        running = true;
        supportSet.onEmitStatus(0, "Running");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        supportSet.shutdown();
        supportSet.onEmitStatus(0, "Closed");
    }

    // Fills each line's nodeInfo with the "address:port" of the outbound server in its nodeData.
    public String processLineDataList(String json) throws Exception {
        JSONArray lines = new JSONArray(json);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String[] server = outboundServer(line.optString("nodeData"));
            if (server != null) line.put("nodeInfo", server[0] + ":" + server[1]);
        }
        return lines.toString();
    }

    public String batchMeasureDelay(String json, long timeoutMs) throws Exception {
        JSONArray lines = new JSONArray(json);
        return measure(lines, lines.length(), timeoutMs);
    }

    // A full core fetches url through each node; this stand-in times the TCP connect instead.
    public String batchMeasureDelayWithTimeout(String json, String url, long concurrency, long timeoutMs)
            throws Exception {
        return measure(new JSONArray(json), concurrency, timeoutMs);
    }

    public void cancelBatchMeasureDelay() {
        pending.forEach(f -> f.cancel(true));
        sockets.forEach(s -> {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        });
    }

    private String measure(JSONArray lines, long concurrency, long timeoutMs) throws JSONException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ExecutorService pool = Executors.newFixedThreadPool((int) Math.max(1, Math.min(concurrency, lines.length())));
        List<Future<JSONObject>> futures = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            Future<JSONObject> future = pool.submit(() -> measureLine(line, deadline));
            futures.add(future);
            pending.add(future);
        }
        pool.shutdown();
        JSONArray results = new JSONArray();
        for (int i = 0; i < futures.size(); i++) {
            try {
                results.put(futures.get(i).get());
            } catch (CancellationException | ExecutionException | InterruptedException e) {
                results.put(result(lines.getJSONObject(i), -1, "canceled"));
            } finally {
                pending.remove(futures.get(i));
            }
        }
        return results.toString();
    }

    private JSONObject measureLine(JSONObject line, long deadline) throws JSONException {
        String[] server = outboundServer(line.optString("nodeData"));
        if (server == null) return result(line, -1, "no outbound server in node config");
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0) return result(line, -1, "timeout");
        Socket socket = new Socket();
        sockets.add(socket);
        try {
            protect(socket);
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), (int) remaining);
            return result(line, (System.nanoTime() - start) / 1_000_000, null);
        } catch (Exception e) {
            return result(line, -1, String.valueOf(e.getMessage()));
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    // As the core's dialer does, each outbound socket is protected from the VPN before it connects.
    // Robolectric's ParcelFileDescriptor has no socket descriptors (fromSocket gives null).
    private void protect(Socket socket) throws IOException {
        socket.bind(null);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket);
        if (pfd == null) return;
        supportSet.protect(pfd.getFd());
        pfd.close();
    }

    private static JSONObject result(JSONObject line, long delay, String error) throws JSONException {
        return new JSONObject()
                .put("lineId", line.opt("lineId"))
                .put("nodeId", line.opt("nodeId"))
                .put("nodeData", line.opt("nodeData"))
                .put("nodeInfo", line.opt("nodeInfo"))
                .put("delay", delay)
                .put("success", error == null)
                .put("error", error);
    }

    // outbounds[].settings.vnext[0] or .servers[0]: {"address": ..., "port": ...}
    private static String[] outboundServer(String config) {
        try {
            JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
            for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                JSONObject settings = outbound == null ? null : outbound.optJSONObject("settings");
                if (settings == null) continue;
                JSONArray list = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
                JSONObject server = list == null ? null : list.optJSONObject(0);
                if (server != null && server.has("address") && server.has("port")) {
                    return new String[] {server.optString("address"), String.valueOf(server.optInt("port"))};
                }
            }
        } catch (JSONException e) {
            // not a JSON configuration: no server
        }
        return null;
    }
}
