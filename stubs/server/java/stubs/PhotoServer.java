/*
 * Stand-in for the agency's photo host (Photos.remoteUrl): plain HTTP serving the files of
 * stubs/photos/ under /<agency>/uploaded_photos/<path>/<filename>.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PhotoServer {

    public static final int PORT = 8988;

    static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File root = Stubs.file("photos").getCanonicalFile();
            File photo = parts.length == 5 ? new File(root, parts[3] + "/" + parts[4]).getCanonicalFile() : root;
            boolean ok = parts.length == 5 && parts[1].equals(Stubs.data().optJSONObject("account").optString("agency"))
                    && parts[2].equals("uploaded_photos") && photo.getPath().startsWith(root.getPath() + File.separator)
                    && photo.isFile();
            byte[] body = ok ? Files.readAllBytes(photo.toPath()) : new byte[0];
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
