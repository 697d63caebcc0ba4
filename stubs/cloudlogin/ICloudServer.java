// Stand-in for the iCloud web service (sign-in, second factor, contacts and photos) that LoginClient and ICloudLoadViewModel call.
package cloudlogin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one account from a folder on loopback:
 * <ul>
 * <li>account.properties: account, password, code (the second-factor code), phone (the trusted
 * phone number), trustedDevice (true when a trusted device can show the code);</li>
 * <li>contacts.txt: one contact a line, "Name;label:number;label:number";</li>
 * <li>photos/: the photos, listed with their size and modification time.</li>
 * </ul>
 * The calls are those LoginClient documents, plus GET contacts and GET photos with the session
 * token ("Authorization: Bearer"), and GET photo/NAME?key=TOKEN for a photo's bytes.
 */
public class ICloudServer {

    private final File folder;
    private final Properties account = new Properties();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    /** The state of one sign-in. */
    private static class Session {
        boolean smsSent;
        boolean verified;
        String token;
    }

    public ICloudServer(File folder) throws IOException {
        this.folder = folder;
        try (InputStream in = new FileInputStream(new File(folder, "account.properties"))) {
            account.load(in);
        }
    }

    /**
     * Starts serving on 127.0.0.1 (port 0: any free port) and returns the base URL.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            JsonObject body = "GET".equals(method) ? new JsonObject() : readJson(exchange);
            Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Session-Id")));
            if (path.equals("signin") && method.equals("POST")) {
                signIn(exchange, body);
            } else if (path.equals("auth") && method.equals("GET") && session != null) {
                JsonObject phone = new JsonObject();
                phone.addProperty("id", "1");
                phone.addProperty("masked", masked());
                JsonObject reply = new JsonObject();
                reply.addProperty("trustedDevice", trustedDevice());
                reply.add("phone", phone);
                send(exchange, 200, reply);
            } else if (path.equals("verify/phone") && method.equals("PUT") && session != null) {
                session.smsSent = "1".equals(string(body, "phoneId")) && "sms".equals(string(body, "mode"));
                send(exchange, session.smsSent ? 200 : 400, new JsonObject());
            } else if (path.equals("verify/phone/securitycode") && method.equals("POST") && session != null) {
                verify(exchange, session, session.smsSent && "1".equals(string(body, "phoneId")), body);
            } else if (path.equals("verify/device/securitycode") && method.equals("POST") && session != null) {
                verify(exchange, session, trustedDevice(), body);
            } else if (path.equals("session") && method.equals("POST") && session != null && session.verified) {
                session.token = UUID.randomUUID().toString();
                JsonObject reply = new JsonObject();
                reply.addProperty("dsid", Integer.toString(Math.abs(account().hashCode())));
                reply.addProperty("token", session.token);
                reply.addProperty("contactsUrl", "contacts");
                reply.addProperty("photosUrl", "photos");
                send(exchange, 200, reply);
            } else if (path.equals("contacts") && tokenValid(bearer(exchange))) {
                send(exchange, 200, contacts());
            } else if (path.equals("photos") && tokenValid(bearer(exchange))) {
                send(exchange, 200, photos(bearer(exchange)));
            } else if (path.startsWith("photo/") && tokenValid(query(exchange, "key"))) {
                sendPhoto(exchange, path.substring("photo/".length()));
            } else {
                send(exchange, session == null && !path.equals("signin") ? 401 : 404, new JsonObject());
            }
        } catch (RuntimeException e) {
            send(exchange, 400, new JsonObject());
        } finally {
            exchange.close();
        }
    }

    /** A right account name and password open a session; the second factor is then pending. */
    private void signIn(HttpExchange exchange, JsonObject body) throws IOException {
        if (!account().equalsIgnoreCase(String.valueOf(string(body, "accountName")))
                || !account.getProperty("password", "").equals(string(body, "password"))) {
            send(exchange, 401, new JsonObject());
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session());
        JsonObject reply = new JsonObject();
        reply.addProperty("sessionId", id);
        send(exchange, 200, reply);
    }

    private void verify(HttpExchange exchange, Session session, boolean codeSent, JsonObject body) throws IOException {
        session.verified = codeSent && account.getProperty("code", "").equals(string(body, "code"));
        send(exchange, session.verified ? 200 : 400, new JsonObject());
    }

    private JsonArray contacts() throws IOException {
        JsonArray contacts = new JsonArray();
        File file = new File(folder, "contacts.txt");
        if (!file.isFile()) {
            return contacts;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(";");
            if (fields[0].isEmpty()) {
                continue;
            }
            JsonArray phones = new JsonArray();
            for (String field : Arrays.copyOfRange(fields, 1, fields.length)) {
                int colon = field.indexOf(':');
                JsonObject phone = new JsonObject();
                phone.addProperty("label", colon < 0 ? "mobile" : field.substring(0, colon).trim());
                phone.addProperty("number", field.substring(colon + 1).trim());
                phones.add(phone);
            }
            JsonObject contact = new JsonObject();
            contact.addProperty("name", fields[0].trim());
            contact.add("phones", phones);
            contacts.add(contact);
        }
        return contacts;
    }

    private JsonArray photos(String token) throws IOException {
        JsonArray photos = new JsonArray();
        File[] files = new File(folder, "photos").listFiles(File::isFile);
        if (files == null) {
            return photos;
        }
        Arrays.sort(files);
        for (File file : files) {
            JsonObject photo = new JsonObject();
            photo.addProperty("fileName", file.getName());
            photo.addProperty("url", "photo/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")
                    + "?key=" + token);
            photo.addProperty("created", file.lastModified());
            photo.addProperty("modified", file.lastModified());
            photo.addProperty("size", file.length());
            photos.add(photo);
        }
        return photos;
    }

    /** Only a file right inside photos/ is served. */
    private void sendPhoto(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(folder, "photos"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, new JsonObject());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private boolean tokenValid(String token) {
        if (token == null) {
            return false;
        }
        for (Session session : sessions.values()) {
            if (token.equals(session.token)) {
                return true;
            }
        }
        return false;
    }

    private String account() {
        return account.getProperty("account", "");
    }

    private boolean trustedDevice() {
        return Boolean.parseBoolean(account.getProperty("trustedDevice", "false"));
    }

    /** The trusted phone number as shown to the user: only its last two digits. */
    private String masked() {
        String digits = account.getProperty("phone", "").replaceAll("[^0-9]", "");
        return digits.length() < 2 ? "" : "•• " + digits.substring(digits.length() - 2);
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
    }

    private static String query(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server alone: ICloudServer FOLDER [PORT].
     */
    public static void main(String[] args) throws IOException {
        String url = new ICloudServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("iCloud stand-in server at " + url);
    }
}
