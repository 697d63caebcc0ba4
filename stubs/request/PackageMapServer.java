// Stand-in for the package-map web service that PackageMapHelper asks through SignedRequest.
package request;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server on this machine that answers from a map file (the JSON
 * {"version":N,"items":[{"ios":..,"android":..}]}):
 * <ul>
 * <li>/package/map/info: {"code":200,"value":{"version":N,"url":"&lt;base&gt;/package/map/file"}};</li>
 * <li>/package/map/file: a zip holding the map file as the entry "package_map".</li>
 * </ul>
 * Point the app at it with the setting {@link SignedRequest#SERVER_PROPERTY} = {@link #getBaseUrl()}.
 * Run alone: {@code java request.PackageMapServer PORT MAPFILE}.
 */
public class PackageMapServer {
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*(\\d+)");

    private final File mapFile;
    private final ServerSocket serverSocket;

    private PackageMapServer(int port, File mapFile) throws IOException {
        this.mapFile = mapFile;
        this.serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
    }

    public static PackageMapServer start(int port, File mapFile) throws IOException {
        final PackageMapServer server = new PackageMapServer(port, mapFile);
        Thread thread = new Thread(server::acceptLoop, "PackageMapServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("PackageMapServer: " + e);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        int contentLength = 0;
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        for (int i = 0; i < contentLength && in.read() != -1; i++) {
            // The form (nonce, sign) is read and not checked.
        }
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        OutputStream out = socket.getOutputStream();
        byte[] map = mapFile.exists() ? Files.readAllBytes(mapFile.toPath()) : null;
        if (map != null && path.equals("/package/map/info")) {
            Matcher m = VERSION.matcher(new String(map, StandardCharsets.UTF_8));
            String version = m.find() ? m.group(1) : "0";
            String body = "{\"code\":200,\"value\":{\"version\":" + version + ",\"url\":\"" + getBaseUrl()
                    + "/package/map/file\"}}";
            respond(out, "200 OK", "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else if (map != null && path.equals("/package/map/file")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                zos.putNextEntry(new ZipEntry("package_map"));
                zos.write(map);
                zos.closeEntry();
            }
            respond(out, "200 OK", "application/zip", zip.toByteArray());
        } else {
            respond(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        PackageMapServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }
}
