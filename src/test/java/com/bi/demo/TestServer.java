/*
 * An in-process HTTP server on a free local port that records upload bodies and switch requests
 * and answers with the statuses and JSON a test sets. The constructor starts it and points
 * Config.url and Config.url_switch at it. Handlers run on the server's own thread, so the recorded
 * lists are copy-on-write and the settings volatile, and tests poll them with await.
 */
package com.bi.demo;

import com.bi.demo.mode.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BI server for a test, on 127.0.0.1: Config.url and Config.url_switch point at it.
 */
class TestServer {

    final List<String> uploads = new CopyOnWriteArrayList<String>();
    final List<String> switchRequests = new CopyOnWriteArrayList<String>();
    volatile int uploadStatus = 200;
    volatile int switchStatus = 200;
    volatile String switchJson = "{}";
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // Strips the form field name and URL-decodes the rest, leaving the JSON array of one
            // batch.
            uploads.add(URLDecoder.decode(read(exchange.getRequestBody()).replaceFirst("^paramsList=", ""), "UTF-8"));
            answer(exchange, uploadStatus, "");
        });
        server.createContext("/switch", exchange -> {
            switchRequests.add(URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
            answer(exchange, switchStatus, switchJson);
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Config.url = base + "/upload";
        Config.url_switch = base + "/switch";
    }

    void stop() {
        server.stop(0);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 s; it returns without failing when time runs
        // out, so the next assertion reports it.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
