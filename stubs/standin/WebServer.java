/*
 * Stand-in for the web sites that apps reach through the proxy: an HTTP server on 127.0.0.1 that
 * answers one request per connection, serving the files of a folder with Content-Type by
 * extension, and for any other path a page that echoes the request head it received. Like a
 * server on a corked socket, it writes each response, head and body, in one piece. It keeps
 * every request it received.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)");
    public final ServerSocket server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path folder;

    public WebServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        accepter.setDaemon(true);
        accepter.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String request = head.toString(StandardCharsets.ISO_8859_1);
            Matcher length = CONTENT_LENGTH.matcher(request);
            request += new String(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0),
                    StandardCharsets.ISO_8859_1);
            requests.add(request);

            Path file = folder.resolve(request.split(" ")[1].replaceAll("[?#].*", "").substring(1)).normalize();
            String type = URLConnection.guessContentTypeFromName(file.toString());
            byte[] body;
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                body = ("<html><body><pre>" + request + "</pre></body></html>").getBytes(StandardCharsets.ISO_8859_1);
                type = "text/html";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.writeBytes(("HTTP/1.1 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            reply.writeBytes(body);
            socket.getOutputStream().write(reply.toByteArray());
        } catch (IOException e) {
            // the app went away
        }
    }

    public int port() {
        return server.getLocalPort();
    }
}
