// Stand-in for the source phone outside this one (over Wi-Fi, or behind the OTG cable) and for the
// cloud store: HTTP on 127.0.0.1 serving a folder of sample content, one folder a category, with
// the header and inventory computed from it.
// GET /header, /inventory[?categories=a,b], /list?category=, /file?category=&name=,
// /cloud/files and /cloud/file?name= (with --token, only for "Authorization: Bearer <token>").
// Options: --folder dir (default stubs/peer/sample), --count-delay ms (asked for its inventory, it
// counts each category that long after the one before; until then the inventory is partial),
// --ios (answers as an iPhone), --error N (its backup fails with error N; -188 still gives the
// inventory), --deny cat,... (no permission at the source: status 3), --hold name (the file of
// that name is served only once the option names another: a slow network). A media file named
// *_Nd.* was taken N days ago. Start: java -cp target/test-classes peer.PeerPhoneStub [port] [options].
package peer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerPhoneStub {
    private static final Pattern AGE = Pattern.compile("_(\\d+)d\\.");
    private final HttpServer server;
    private final Map<String, String> options = new HashMap<String, String>();
    private final File folder;
    private long start;

    public PeerPhoneStub(int port, String... args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
        }
        folder = new File(option("--folder", "stubs/peer/sample"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8765;
        PeerPhoneStub stub = new PeerPhoneStub(port, args.length > 0 && !args[0].startsWith("--")
                ? Arrays.copyOfRange(args, 1, args.length) : args);
        System.out.println("Peer phone stand-in on 127.0.0.1:" + stub.getPort());
    }

    /** Writes "category/file=text" each into the folder, as content to serve with --folder. */
    public static File content(File folder, String... files) throws IOException {
        for (String file : files) {
            String[] f = file.split("=", 2);
            File target = new File(folder, f[0]);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), f[1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        options.remove("--hold");
        server.stop(0);
    }

    private String option(String name, String fallback) {
        return options.containsKey(name) ? options.get(name) : fallback;
    }

    private File[] categories() {
        File[] dirs = folder.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        return dirs;
    }

    private static File[] files(File dir) {
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    /** Items in a file: vCards, lines of records, or one media file. */
    private static int items(File file) throws IOException {
        if (file.getParentFile().getName().matches("photos.sync|videos.sync|music.sync|document.sync")) {
            return 1;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int n = 0;
        for (String record : text.split(file.getName().endsWith(".vcf") ? "(?=BEGIN:VCARD)" : "\r?\n")) {
            n += record.trim().isEmpty() ? 0 : 1;
        }
        return n;
    }

    private static long taken(File file) {
        Matcher m = AGE.matcher(file.getName());
        return m.find() ? System.currentTimeMillis() - Long.parseLong(m.group(1)) * 86400000L : file.lastModified();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        StringBuilder text = new StringBuilder();
        byte[] body = null;
        if (path.startsWith("/cloud/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (options.containsKey("--token") && !("Bearer " + options.get("--token")).equals(auth)) {
                status = 401;
            } else if (path.equals("/cloud/files")) {
                for (File dir : categories()) {
                    for (File file : files(dir)) {
                        text.append(dir.getName()).append('/').append(file.getName()).append('|')
                                .append(file.length()).append('\n');
                    }
                }
            } else {
                body = Files.readAllBytes(new File(folder, query.get("name")).toPath());
            }
        } else if (path.equals("/header")) {
            text.append("{\"sourceInfoVersion\":\"v2\",\"os\":\"").append(options.containsKey("--ios") ? "ios" : "android")
                    .append("\",\"osVersion\":\"14\",\"appVersion\":\"14.3.0.0\",\"internalVersion\":\"14.3.0.0\","
                            + "\"compatibilityVersion\":\"14.3.0.0\",\"secondaryPort\":\"").append(getPort())
                    .append("\",\"contactsFormat\":\"vcard\",\"messagesFormat\":\"tsv\",\"callLogsFormat\":\"tsv\","
                            + "\"musicSubscription\":false,\"sessionid\":\"stub\",\"connections\":[{\"isPrimary\":true,"
                            + "\"type\":\"WIFI\",\"status\":\"AVAILABLE\",\"linkspeed\":\"54\",\"ssid\":\"stub\","
                            + "\"passcode\":\"\",\"wifiP2PID\":\"\"}],\"protocols\":[{\"isPrimary\":true,\"type\":\"http\"}]}");
        } else if (path.equals("/inventory")) {
            int error = Integer.parseInt(option("--error", "0"));
            if (error != 0) {
                exchange.getResponseHeaders().add("Mct-Error", String.valueOf(error));
                status = error == -188 ? 200 : 503;
            }
            List<String> wanted = query.containsKey("categories") ? Arrays.asList(query.get("categories").split(","))
                    : null;
            List<String> denied = Arrays.asList(option("--deny", "").split(","));
            long delay = Long.parseLong(option("--count-delay", "0"));
            start = start == 0 ? System.currentTimeMillis() : start;
            boolean complete = true;
            File[] dirs = categories();
            for (int i = 0; i < dirs.length; i++) {
                String name = dirs[i].getName();
                if (wanted != null && !wanted.contains(name)) {
                    continue;
                }
                boolean counted = wanted != null || System.currentTimeMillis() - start >= (i + 1) * delay;
                int count = 0;
                for (File file : counted && !denied.contains(name) ? files(dirs[i]) : new File[0]) {
                    count += items(file);
                }
                complete &= counted;
                text.append(name).append(':').append(count).append(':')
                        .append(denied.contains(name) ? 3 : counted ? 0 : 1).append(';');
            }
            exchange.getResponseHeaders().add("Mct-Complete", complete ? "1" : "0");
        } else if (path.equals("/list")) {
            for (File file : files(new File(folder, query.get("category")))) {
                text.append(file.getName()).append('|').append(file.length()).append('|').append(taken(file))
                        .append('|').append(items(file)).append('\n');
            }
        } else if (path.equals("/file")) {
            while (query.get("name").equals(option("--hold", ""))) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            body = Files.readAllBytes(new File(new File(folder, query.get("category")), query.get("name")).toPath());
        } else {
            status = 404;
        }
        if (body == null) {
            body = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Changes an option while running (e.g. --count-delay 0: the peer has counted everything). */
    public void setOption(String name, String value) {
        options.put(name, value);
    }
}
