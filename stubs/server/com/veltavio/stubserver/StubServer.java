// Stand-in for the app's web API (the server behind util/ApiHttpClient): an in-memory HTTP server on loopback,
// loading stubs/server/seed.json; each area registers its endpoints here, one line each.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    /** One API action: returns a String (sent as is), byte[] (a file) or an object (sent as JSON). */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    public final Store store;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer server;

    public StubServer(File seed) throws IOException {
        store = new Store(seed);
        CoreEndpoints.register(this);
        SykcEndpoints.register(this);
        XyEndpoints.register(this);
        CyEndpoints.register(this);
        DbEndpoints.register(this);
        JcEndpoints.register(this);
        NavEndpoints.register(this);
    }

    public StubServer() throws IOException {
        this(new File("stubs/server/seed.json"));
    }

    public void register(String action, Endpoint endpoint) {
        endpoints.put(action, endpoint);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        Endpoint endpoint = endpoints.get(action);
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (endpoint == null) {
                status = 404;
                body = ("no such action: " + action).getBytes(StandardCharsets.UTF_8);
            } else {
                Request request = new Request(ex, store, readAll(ex.getRequestBody()));
                Object reply;
                synchronized (store) {
                    reply = endpoint.handle(request);
                }
                if (reply instanceof byte[]) {
                    body = (byte[]) reply;
                    type = "application/octet-stream";
                } else {
                    String text = reply == null ? "" : reply instanceof String ? (String) reply : JSON.toJSONString(reply);
                    body = text.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // An empty reply goes out chunked with no bytes, so the client still gets a (empty) body.
        ex.sendResponseHeaders(status, body.length == 0 ? 0 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in server alone: args [port] (0 or none: a free port); prints the port. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server on 127.0.0.1:" + port);
    }
}
