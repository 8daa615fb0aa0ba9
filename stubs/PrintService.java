/*
 * Stand-in for the print service that com.ixvodex.plugin.api.Ixvodex uploads to; the real service
 * can't be had here. It takes POST /upload with a JPEG body and the headers X-Checksum (MD5, hex),
 * X-Image-Width and X-Image-Height, checks the body against them, stores the image as
 * <store>/<order id>.jpg and answers 201 with the order id. An upload that doesn't match is
 * refused with 400.
 *
 * Start: java stubs/PrintService.java [port, default 8765] [store folder, default target/print-orders]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class PrintService {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path store = Paths.get(args.length > 1 ? args[1] : "target/print-orders");
        Files.createDirectories(store);
        AtomicInteger orders = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String problem = check(exchange, body);
                if (problem != null) {
                    answer(exchange, 400, problem);
                    return;
                }
                String orderId = "order-" + System.currentTimeMillis() + "-" + orders.incrementAndGet();
                Files.write(store.resolve(orderId + ".jpg"), body);
                System.out.println("stored " + orderId + ".jpg, " + body.length + " bytes");
                answer(exchange, 201, orderId);
            } catch (Exception e) {
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("print service listening on " + server.getAddress() + ", storing in " + store.toAbsolutePath());
    }

    /**
     * Why the upload doesn't match what was sent with it, or null when it does.
     */
    static String check(HttpExchange exchange, byte[] body) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return "POST only";
        }
        String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
        if (!checksum.equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("X-Checksum")))) {
            return "checksum mismatch";
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
        if (image == null) {
            return "not an image";
        }
        String size = image.getWidth() + "x" + image.getHeight();
        String sent = exchange.getRequestHeaders().getFirst("X-Image-Width") + "x" + exchange.getRequestHeaders().getFirst("X-Image-Height");
        return size.equals(sent) ? null : "image is " + size + ", not " + sent;
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
