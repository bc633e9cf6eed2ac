// Stand-in for the appsite.example server, which can't be had here. getName.php looks the number up
// in stubs/names.txt (number, tab, name); ads.php, an ad service that is not rebuilt, answers with
// stubs/ad.html. Run from the project root: java stubs/AppSite.java [port], port 8089 by default.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class AppSite {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Service/Unknown/ads.php", exchange ->
                answer(exchange, new String(Files.readAllBytes(Paths.get("stubs/ad.html")), StandardCharsets.UTF_8).trim()));
        server.createContext("/Service/Unknown/getName.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String name = "";
            for (String line : Files.readAllLines(Paths.get("stubs/names.txt"), StandardCharsets.UTF_8)) {
                String[] field = line.split("\t", 2);
                if (query != null && field.length == 2 && Arrays.asList(query.split("&")).contains("number=" + field[0])) {
                    name = field[1];
                }
            }
            answer(exchange, name);
        });
        server.start();
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
