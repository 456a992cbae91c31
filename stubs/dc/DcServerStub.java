// Stand-in for the data-collection (DC) server outside the phone: a plain HTTP server on
// 127.0.0.1 that answers 200 to a POST on any path and keeps each request body, in memory and as a
// file in a given folder, where a run can read it.
package dc;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DcServerStub {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();

    /** Starts serving on the port (0: any free one); the bodies go to folder/upload-N.json. */
    public DcServerStub(int port, File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int code = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (bodies) {
                    Files.writeString(new File(folder, "upload-" + (bodies.size() + 1) + ".json").toPath(), body);
                    bodies.add(body);
                }
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** java dc.DcServerStub PORT FOLDER */
    public static void main(String[] args) throws IOException {
        DcServerStub stub = new DcServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("DC stand-in on http://127.0.0.1:" + stub.getPort() + "/ keeping uploads in " + args[1]);
    }
}
