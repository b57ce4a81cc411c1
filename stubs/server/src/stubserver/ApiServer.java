/*
 * Stand-in for the app's API server (the backend), which can't be had.
 *
 * It serves, on http://127.0.0.1:<port>/ (port taken from APIUrl in src/main/res/values/strings.xml,
 * 18423 if that file is missing):
 *   POST /GetAPP, /GetLanguage, /GetServerTime, /GetEventList, /GetEventDetail, /GetAdvertisement
 *        -> JSON built from the files in stubs/server/data ("{base}" there becomes the base address);
 *   POST /UpdateToken, /SetFavorites, /SetStatus, /Log -> checks the Signature and keeps the parameters;
 *   GET  /files/<name> -> stubs/server/files/<name>; /files/app.zip is zipped from stubs/server/app.
 *
 * Start it from the project root:  java stubs/server/src/stubserver/ApiServer.java
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
    /** Error numbers of the "Error" field. */
    public static final int NO_ERROR = 0;
    public static final int NO_UPDATED = 1;      // the app's EnumErrorCode.NoUpdated
    public static final int UNKNOWN_EVENT = 2;
    public static final int WRONG_SIGNATURE = 3;

    public static final String SIGNATURE_SALT = "YOUR_SIGNATURE_SALT";
    static final int DEFAULT_PORT = 18423;
    static final Path ROOT = Path.of("stubs/server");
    static final Path DATA = ROOT.resolve("data");
    static final Path FILES = ROOT.resolve("files");
    static final Path APP = ROOT.resolve("app");
    static final Pattern VERSION = Pattern.compile("\"Version\"\\s*:\\s*\"?([^\",}\\s]+)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String base;
    private final Map<String, List<Map<String, String>>> accepted = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 at the APIUrl port and starts serving. */
    public static ApiServer start() throws IOException {
        ApiServer s = new ApiServer(port());
        s.server.start();
        return s;
    }

    /** Stops at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The parameter maps kept for UpdateToken, SetFavorites, SetStatus or Log, in arrival order. */
    public List<Map<String, String>> accepted(String endpoint) {
        List<Map<String, String>> list = accepted.get(endpoint);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API server stand-in on " + start().base);
    }

    static int port() throws IOException {
        Path strings = Path.of("src/main/res/values/strings.xml");
        if (!Files.exists(strings)) return DEFAULT_PORT;
        Matcher m = Pattern.compile("name=\"APIUrl\">[^<]*:(\\d+)").matcher(Files.readString(strings));
        return m.find() ? Integer.parseInt(m.group(1)) : DEFAULT_PORT;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> p = params(ex);
            String json = answer(path.substring(1), p);
            if (json == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, json.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer for an endpoint, or null if there is no such endpoint. */
    private String answer(String endpoint, Map<String, String> p) throws IOException {
        switch (endpoint) {
            case "GetAPP":
                return versioned(p, read("app.json"), null);
            case "GetLanguage": {
                String lang = p.getOrDefault("Lang", "").toLowerCase();
                Path file = DATA.resolve("language-" + lang + ".json");
                return versioned(p, lang.matches("[a-z-]+") && Files.exists(file)
                        ? Files.readString(file) : read("language-en-us.json"), null);
            }
            case "GetServerTime":
                return "{\"Error\":0,\"Timestamp\":\"" + System.currentTimeMillis() + "\"}";
            case "GetEventList":
                return versioned(p, read("eventlist.json"), "EventList");
            case "GetAdvertisement":
                return versioned(p, read("advertisements.json"), "AdvertisementList");
            case "GetEventDetail": {
                String version = read("detail-version.txt").trim();
                if (version.equals(p.get("Version"))) return error(NO_UPDATED);
                String id = p.getOrDefault("id", "");
                Path file = DATA.resolve("detail-" + id + ".json");
                if (!id.matches("\\d+") || !Files.exists(file)) return error(UNKNOWN_EVENT);
                return "{\"Error\":0,\"EventDetail\":" + Files.readString(file).replace("{version}", version) + "}";
            }
            case "UpdateToken": case "SetFavorites": case "SetStatus": case "Log":
                if (!signatureOk(p)) return error(WRONG_SIGNATURE);
                List<Map<String, String>> list = accepted.computeIfAbsent(endpoint, k -> new ArrayList<>());
                synchronized (list) {
                    list.add(p);
                }
                return error(NO_ERROR);
            default:
                return null;
        }
    }

    /**
     * The version rule: {"Error":1} if the Version parameter equals the part's Version, else the part
     * with "Error":0 — wrapped as {"Error":0,"<field>":part}, or with Error put in front of the part's own fields.
     */
    private static String versioned(Map<String, String> p, String part, String field) {
        Matcher m = VERSION.matcher(part);
        if (m.find() && m.group(1).equals(p.get("Version"))) return error(NO_UPDATED);
        if (field != null) return "{\"Error\":0,\"" + field + "\":" + part + "}";
        return "{\"Error\":0," + part.substring(part.indexOf('{') + 1);
    }

    private static String read(String dataFile) throws IOException {
        return Files.readString(DATA.resolve(dataFile));
    }

    private static String error(int code) {
        return "{\"Error\":" + code + "}";
    }

    /** Signature = MD5 hex of the other parameters' values, in the order of their names, followed by the salt. */
    static boolean signatureOk(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(p).forEach((name, value) -> {
            if (!name.equals("Signature")) text.append(value);
        });
        return md5(text + SIGNATURE_SALT).equals(p.get("Signature"));
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The form body and query string as name -> value: split on '&' and the first '=', values URL-decoded
     * (the app encodes Log's values; the others hold no reserved characters).
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        if (name.equals("app.zip")) {
            bytes = appZip();
        } else if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(FILES.resolve(name))) {
            ex.sendResponseHeaders(404, -1);
            return;
        } else {
            bytes = Files.readAllBytes(FILES.resolve(name));
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "application/zip";
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, bytes);
    }

    /** The folder stubs/server/app zipped, entry names relative to it ("app/", "app/index.html"). */
    static byte[] appZip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> paths = Files.walk(APP)) {
            for (Path path : paths.filter(f -> !f.equals(APP)).sorted().toList()) {
                boolean dir = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(APP.relativize(path).toString().replace('\\', '/') + (dir ? "/" : "")));
                if (!dir) zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
