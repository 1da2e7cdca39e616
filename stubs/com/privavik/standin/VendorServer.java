/* Stand-in for the vendor's registration, activation and licence (IP check) servers, which cannot
 * be had here: one small HTTP server on loopback. It records what it is sent; as licence servers,
 * activation and the IP check always refuse. */
package com.privavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VendorServer {

    /** The forms posted to /register, in order. */
    public final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

    private final Map<String, Set<String>> systemsByCode = new LinkedHashMap<String, Set<String>>();

    private final Map<String, Set<String>> addressesByKey = new LinkedHashMap<String, Set<String>>();

    private final HttpServer server;

    /** Starts the server on a free loopback port and points the plug-in's URL settings at it. */
    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", exchange -> answer(exchange, register(form(exchange))));
        server.createContext("/activate", exchange -> answer(exchange, activate(form(exchange))));
        server.createContext("/ipcheck", exchange -> answer(exchange, checkAddress(form(exchange))));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("privavik.registration.url", base + "/register");
        System.setProperty("privavik.activation.url", base + "/activate");
        System.setProperty("privavik.license.url", base + "/ipcheck");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String register(Map<String, String> form) {
        registrations.add(form);
        return form.getOrDefault("email", "");
    }

    private synchronized String activate(Map<String, String> form) {
        String code = form.getOrDefault("code", "");
        if (code.isEmpty()) {
            return "DENIED 4 No subscription code was sent";
        }
        Set<String> systems = systemsByCode.computeIfAbsent(code, c -> new LinkedHashSet<String>());
        systems.add(form.getOrDefault("systemId", ""));
        if (systems.size() > 1) {
            return "DENIED 6 This subscription code was sent from " + systems.size() + " systems";
        }
        return "DENIED 5 This subscription code is not known to this server";
    }

    private synchronized String checkAddress(Map<String, String> form) {
        Set<String> addresses = addressesByKey.computeIfAbsent(form.getOrDefault("key", ""), k -> new LinkedHashSet<String>());
        addresses.add(form.getOrDefault("address", ""));
        return "REFUSED\n" + String.join(",", addresses);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
