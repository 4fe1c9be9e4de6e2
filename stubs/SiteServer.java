/*
 * Stand-in for the site's server, which can't be had here. It serves the files of one data folder
 * over HTTP on localhost: the app config that UpdateChecker reads (app_config.json) and the APK
 * that the update dialog downloads (app.apk). A missing file answers 404. Edit the files in the
 * folder to change what the app sees; each request reads them anew.
 *
 * Run: java stubs/SiteServer.java <port> <data folder>    (for example 8080 stubs/site)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SiteServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        System.out.println("site stub: serving " + root + " on http://localhost:" + port + "/");
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod())
                    || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                    ? "application/json; charset=utf-8"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
