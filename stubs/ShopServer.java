// A stand-in for the shop's server, which can't be had here: it serves the API that the app reads
// (GET api/category/<id> and api/catalog/<id>, as the README says) from the catalogs in
// stubs/shop.tsv, and each image as a small JPEG of one plain colour. Run: java stubs/ShopServer.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ShopServer {
    // The columns of a catalog's line in shop.tsv.
    static final int CATEGORY = 0, ID = 1, SLUG = 2, NAME = 3, PRICE = 4, STOCK = 5, FABRIC = 6, SEO_DESC = 7, IMAGES = 8;

    final List<String[]> catalogs = new ArrayList<>();
    final String whatsApp;
    final HttpServer server;

    public ShopServer(int port) throws IOException {
        String number = null;
        for (String line : Files.readAllLines(Paths.get("stubs/shop.tsv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (fields[0].equals("whatsApp")) {
                number = fields[1];
            } else if (!line.startsWith("#")) {
                catalogs.add(fields);
            }
        }
        whatsApp = number;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/category/", this::category);
        server.createContext("/api/catalog/", this::catalog);
        server.createContext("/images/", this::image);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A page of the category's catalogs whose fabric is in the filter (all without one). */
    void category(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        List<String> fabrics = query.containsKey("filter") ? strings(query.get("filter")) : null;
        String category = lastPart(exchange);
        List<String> rows = new ArrayList<>();
        for (String[] c : catalogs) {
            if (c[CATEGORY].equals(category) && (fabrics == null || fabrics.contains(c[FABRIC]))) {
                String[] firstImage = c[IMAGES].split(";")[0].split("\\|");
                rows.add("{\"id\":" + c[ID] + ",\"slug\":" + q(c[SLUG]) + ",\"catalog_name\":" + q(c[NAME])
                        + ",\"price\":" + q(c[PRICE]) + ",\"stock\":" + q(c[STOCK])
                        + ",\"product_images\":[" + (firstImage.length > 2 ? "{\"url\":" + q(imageUrl(exchange, firstImage[2])) + "}" : "") + "]}");
            }
        }
        int from = Math.min((page - 1) * limit, rows.size()), to = Math.min(from + limit, rows.size());
        send(exchange, 200, "application/json", ("{\"whatsApp\":" + q(whatsApp) + ",\"paging\":{\"nextPage\":"
                + (to < rows.size()) + ",\"currentPage\":" + page + "},\"products\":["
                + String.join(",", rows.subList(from, to)) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** One catalog's details and all its images. */
    void catalog(HttpExchange exchange) throws IOException {
        for (String[] c : catalogs) {
            if (c[ID].equals(lastPart(exchange))) {
                List<String> images = new ArrayList<>();
                for (String image : c[IMAGES].isEmpty() ? new String[0] : c[IMAGES].split(";")) {
                    String[] i = image.split("\\|");
                    images.add("{\"id\":" + i[0] + ",\"title\":" + q(i[1]) + ",\"url\":" + q(imageUrl(exchange, i[2]))
                            + ",\"image\":" + q(i[2]) + ",\"price\":" + q(i[3]) + "}");
                }
                send(exchange, 200, "application/json", ("{\"whatsApp\":" + q(whatsApp) + ",\"baseUrl\":"
                        + q("http://" + exchange.getRequestHeaders().getFirst("Host") + "/") + ",\"product\":{\"id\":" + c[ID] + ",\"catalog_name\":" + q(c[NAME])
                        + ",\"seo_desc\":" + q(c[SEO_DESC]) + ",\"price\":" + q(c[PRICE]) + ",\"stock\":" + q(c[STOCK])
                        + ",\"fabric\":" + q(c[FABRIC]) + ",\"product_images\":[" + String.join(",", images) + "]}}")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such catalog".getBytes(StandardCharsets.UTF_8));
    }

    /** A 64 x 64 JPEG in one colour, taken from the file's name, for every image that a catalog names. */
    void image(HttpExchange exchange) throws IOException {
        String file = lastPart(exchange);
        for (String[] c : catalogs) {
            if (c[IMAGES].contains("|" + file + "|")) {
                BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = picture.getGraphics();
                g.setColor(new Color(file.hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(picture, "jpg", jpeg);
                send(exchange, 200, "image/jpeg", jpeg.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    static String imageUrl(HttpExchange exchange, String file) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + file;
    }

    static String lastPart(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    /** The strings of a JSON array of plain names, such as ["Silk","Cotton"]. */
    static List<String> strings(String array) {
        List<String> names = new ArrayList<>();
        for (String name : array.replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim().replaceAll("^\"|\"$", ""));
            }
        }
        return names;
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Shop stub on http://localhost:" + new ShopServer(Integer.parseInt(args[0])).port() + "/");
    }
}
