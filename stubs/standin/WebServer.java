// Stand-in for the web the phone reaches over http:// (the DataMatrix site, its upload script and the ad service), served on loopback as the phone's HTTP proxy.
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

/**
 * An HTTP server on 127.0.0.1 that answers every URL the phone names, whatever its host: a GET
 * serves the file at the URL's path under the web folder, {@code GET /show.php} serves a blank ad
 * banner, and a POST (the upload script's) stores its body as a new file in the uploads folder;
 * with {@code d=Y} in its query it answers with the text of the DataMatrix symbol in that picture.
 * The phone reaches it as its proxy: {@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port}.
 */
public final class WebServer implements HttpHandler {
    private final File web;
    private final File uploads;

    private WebServer(File web, File uploads) {
        this.web = web;
        this.uploads = uploads;
    }

    /** Arguments: port, web folder, uploads folder. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Web stand-in: HTTP proxy on 127.0.0.1:" + server.getAddress().getPort() + ", web folder " + args[1]);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) and returns it. */
    public static HttpServer start(int port, File web, File uploads) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebServer(web, uploads));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(web, path);
        if ("POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
        } else if (path.equals("/show.php")) {
            BufferedImage banner = new BufferedImage(120, 20, BufferedImage.TYPE_INT_RGB);
            Graphics g = banner.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 120, 20);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(banner, "png", png);
            answer(exchange, 200, "image/png", png.toByteArray());
        } else if (file.isFile()) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, "text/plain", ("Not found: " + path).getBytes("ISO-8859-1"));
        }
    }

    /**
     * Stores the body as a new file named with the query's ext, and names it in the answer; with
     * d=Y the answer is the text of the symbol that ZXing reads in the picture.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int ext = query == null ? -1 : query.indexOf("ext=");
        String suffix = ext < 0 ? "" : query.substring(ext + 4).split("&")[0];
        uploads.mkdirs();
        File file = File.createTempFile("upload", suffix, uploads);
        InputStream in = exchange.getRequestBody();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        out.close();
        String answer = "Stored " + file.getName() + ", " + file.length() + " bytes";
        if (query != null && ("&" + query + "&").indexOf("&d=Y&") >= 0) {
            answer = read(file);
        }
        answer(exchange, 200, "text/plain", answer.getBytes("ISO-8859-1"));
    }

    /** The text of the DataMatrix symbol in the picture, or a sentence that says there is none. */
    private static String read(File picture) throws IOException {
        BufferedImage image = ImageIO.read(picture);
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                return new DataMatrixReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            } catch (ReaderException e) {
                // none found
            }
        }
        return "No DataMatrix symbol was found in the picture.";
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
