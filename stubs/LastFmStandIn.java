// Stand-in for two servers that can't be reached from here: Last.fm's web service (artist.getinfo,
// reached through the JVM's proxy settings, see README) and the station's own web host, whose
// station feed (house.xml), pages and artist pictures are the files beside this one.
// Run: java stubs/LastFmStandIn.java PORT stubs   (stubs/start does this).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LastFmStandIn {
    private static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge", "mega"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        // artists.txt: one "Artist Name=picture file" a line; names are matched ignoring case.
        Map<String, String[]> artists = new HashMap<>();
        for (String line : Files.readAllLines(root.resolve("artists.txt"))) {
            String[] artist = line.split("=", 2);
            if (artist.length == 2) {
                artists.put(artist[0].trim().toLowerCase(Locale.ROOT), new String[] {artist[0].trim(), artist[1].trim()});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String artistName = query.getOrDefault("artist", "");
            String[] artist = artists.get(artistName.toLowerCase(Locale.ROOT));
            String json;
            // Any non-empty api_key passes here; Last.fm itself rejects keys it has not issued
            // with error 10.
            if (query.getOrDefault("api_key", "").isEmpty()) {
                json = error(10, "Invalid API key - You must be granted a valid key by last.fm");
            } else if (!"artist.getinfo".equalsIgnoreCase(query.get("method"))) {
                json = error(3, "Invalid Method - No method with that name in this package");
            } else if (artist == null) {
                json = error(6, "The artist you supplied could not be found");
            } else {
                String picture = "http://localhost:" + port + "/" + artist[1];
                StringBuilder images = new StringBuilder();
                for (String size : IMAGE_SIZES) {
                    images.append(images.length() == 0 ? "" : ",")
                            .append("{\"#text\":\"").append(picture).append("\",\"size\":\"").append(size).append("\"}");
                }
                // The artist object carries only name and image; Last.fm's artist.getinfo reply
                // has more fields, such as url, bio and stats.
                json = "{\"artist\":{\"name\":\"" + escape(artist[0]) + "\",\"image\":[" + images + "]}}";
            }
            // The reply is always JSON, whatever the format parameter says; Last.fm answers in XML
            // unless format=json is requested.
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "application/rss+xml";
            send(exchange, 200, type, Files.readAllBytes(file));
        });
        server.start();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String error(int code, String message) {
        return "{\"error\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
