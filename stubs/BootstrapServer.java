// Stand-in for the bootstrap server, for trying the launcher on this machine; not part of the launcher.
// Run: java stubs/BootstrapServer.java FOLDER PORT
// Listens on 127.0.0.1 only, serves each file of FOLDER at /NAME, and at /bootstrap.json lists those
// files as artifacts (name, path, lowercase hex SHA-256 hash, size), computed when asked.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BootstrapServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring(1);
                // Nothing makes a signature at bootstrap.json.sha256, unlike the public bootstrap,
                // which publishes one beside bootstrap.json; that request gets 404 here unless
                // FOLDER holds such a file.
                if (name.equals("bootstrap.json")) {
                    send(exchange, 200, bootstrapJson(folder, port).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Path file = folder.resolve(name).normalize();
                if (!name.isEmpty() && file.getParent().equals(folder) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Bootstrap server: http://127.0.0.1:" + port + "/bootstrap.json serving " + folder);
    }

    private static String bootstrapJson(Path folder, int port) throws Exception {
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder artifacts = new StringBuilder();
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            if (artifacts.length() > 0) artifacts.append(",");
            artifacts.append("{\"name\":\"").append(name)
                    .append("\",\"path\":\"http://127.0.0.1:").append(port).append("/").append(name)
                    .append("\",\"hash\":\"")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                    .append("\",\"size\":").append(bytes.length).append("}");
        }
        // Only version and artifacts are written, fewer fields than the public bootstrap.json
        // carries.
        return "{\"version\":\"local\",\"artifacts\":[" + artifacts + "]}";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
