/*
 * Stand-in for the trial auth server (a licence server that can't be had here), which
 * EagletInstaller.authentificate asks for the first-launch date with a GET carrying imei and
 * package. This one always refuses: every answer is a JSON whose Result is "NG", never "OK", so it
 * grants no trial term. It listens on localhost at the port that the app's eaglet_auth_url names:
 *
 *     java stubs/AuthServer.java 18080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AuthServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("AuthServer: refused " + exchange.getRequestURI());
            byte[] body = "{\"Result\":\"NG\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
