/*
 * Starts a JDK HttpServer on a system-chosen loopback port and sends the app's HTTP requests to it
 * by installing a JVM-wide ProxySelector that names the server as proxy for every URI. close hands
 * back the selector that was in place when the object was built; stop alone leaves the redirection
 * active.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A server on a free loopback port. The app asks for http://localhost:8089/...; while this is
 * open, the JVM's proxy hands every such request to it.
 */
final class LoopbackServer {
    private final HttpServer server;
    /**
     * Field initialisers run before the constructor body installs the new selector, so this holds
     * the one in place beforehand.
     */
    private final ProxySelector savedProxySelector = ProxySelector.getDefault();

    /** Serves the files by path; a path not among them is not found. */
    LoopbackServer(Map<String, byte[]> files) throws IOException {
        // A path absent from the map gives null, which reply answers with 404.
        this("/", exchange -> reply(exchange, files.get(exchange.getRequestURI().getPath())));
    }

    LoopbackServer(String path, HttpHandler handler) throws IOException {
        // Port 0 has the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        final SocketAddress address = server.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host or port, is sent through this one proxy.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Answers with the body, or 404 when there is none. */
    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body; otherwise exactly body.length bytes
        // are expected.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Stops answering; the proxy still points here. */
    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Ends the server and gives the JVM its proxy back. */
    void close() {
        stop();
        ProxySelector.setDefault(savedProxySelector);
    }
}
