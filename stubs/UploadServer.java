// Stand-in for the game's avatar upload server: java stubs/UploadServer.java PORT DIR
// Stores each POSTed body in DIR, prints its name and, for an image, its size, and answers
// {"ret":0} for an image and {"ret":1} for anything else. Not compiled into the plug-in.
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            File file = new File(dir, "upload-" + count.incrementAndGet());
            Files.write(file.toPath(), body);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            System.out.println(file + (image == null ? " is no image" : " " + image.getWidth() + "x" + image.getHeight()));
            byte[] answer = (image == null ? "{\"ret\":1}" : "{\"ret\":0}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Listening on http://localhost:" + args[0] + "/");
    }
}
