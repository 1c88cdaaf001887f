// Stand-in for the content site, which can't be had here: a plain static file server that serves
// stubs/site (menu.json, the drawer menu config, and the pages that it names) on this machine.
// Start it from the project folder with `java stubs/site/StubSite.java`; it listens on port 8089, the
// one that the menu_config_url setting names.
package site;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class StubSite {
    public static final int PORT = 8089;

    public static HttpServer start() throws IOException {
        Path root = Path.of("stubs", "site").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            String type = file.toString().endsWith(".json") ? "application/json" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in site on http://localhost:" + PORT + "/menu.json");
    }
}
