/*
 * Stand-in for the app's backend: a small local HTTP server that computes each answer from a data
 * folder, used in place of api.example, www.apkserver.example, www.appserver.example and
 * www.app-tools.example (all port 8080), which are not reachable here. Point the JVM at it with
 * http.proxyHost=127.0.0.1 and http.proxyPort=getPort(); requests then arrive in absolute form, so
 * routing looks only at the path, and every URL handed back is built from the request's Host header
 * ("http://" + Host + "/files/...") so that follow-up downloads come back through the proxy too.
 *
 * Data folder layout:
 *   google/packages.properties          name=packageName, e.g. GoogleServicesFramework=com.google.android.gsf
 *   google/<name>.apk or <name>.zip     the component file (.apk is preferred when both exist)
 *   self/version.properties (UTF-8)     versionCode, updateMsg, isForce
 *   self/update.apk                     the file the update's downloadUrl points at
 *   tools/<category>/category.properties (UTF-8)  title, description; category is root, assistant, vpn or google
 *   tools/<category>/<NN>-<name>.apk    one app each, listed in file name order; name is the part after "NN-"
 *   tools/<category>/<NN>-<name>.properties (UTF-8, optional)  packageName, shortDesc, installDesc
 *   tools/<category>/<NN>-<name>.png    (optional) the app's icon
 *
 * API (paths only; the host is ignored):
 *   POST /store/api/google/getGoogleApks, POST /service/api/google/getGoogleApks
 *       form field param = {"packages":[names...]}
 *       -> {"data":[{packageName, appName, apkUrl, size, md5}, ...]} in the order asked, leaving out
 *          names the folder does not hold
 *   GET  /app/api/self/version -> {"code":0,"data":{versionCode, updateMsg, isForce, downloadUrl}}
 *   POST /appstore/api/application/{root,assistant,vpn,google}/list, form field param = {"start":S,"size":N}
 *       -> {"code":0,"data":{title, description, list:[{icon, name, shortDesc, packageName, apkUrl,
 *          md5, installDesc}, ...]}} holding apps start..start+size (clipped)
 *   GET  /files/<path inside the data folder> -> the file's bytes
 * Unknown path or missing data -> 404, wrong method -> 405, malformed param -> 400.
 * md5 is the uppercase hex MD5 of the file, size its length in bytes.
 */
package com.mirofen.googleinstall.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String TOOLS_PREFIX = "/appstore/api/application/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;

    /** Thrown by handlers to end a request with the given status. */
    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving dataDir on 127.0.0.1; port 0 picks any free port. */
    public static BackendServer start(int port, File dataDir) {
        try {
            return new BackendServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer <port> <dataDir>");
            System.exit(2);
        }
        BackendServer backend = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(backend.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/store/api/google/getGoogleApks")
                    || path.equals("/service/api/google/getGoogleApks")) {
                requireMethod(method, "POST");
                sendJson(exchange, googleApks(exchange, readParam(exchange)));
            } else if (path.equals("/app/api/self/version")) {
                requireMethod(method, "GET");
                sendJson(exchange, selfVersion(exchange));
            } else if (path.startsWith(TOOLS_PREFIX) && path.endsWith("/list")) {
                String category = path.substring(TOOLS_PREFIX.length(), path.length() - "/list".length());
                if (!Arrays.asList("root", "assistant", "vpn", "google").contains(category)) {
                    throw new HttpError(404, "unknown category");
                }
                requireMethod(method, "POST");
                sendJson(exchange, toolsList(exchange, category, readParam(exchange)));
            } else if (path.startsWith("/files/")) {
                requireMethod(method, "GET");
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                throw new HttpError(404, "unknown path");
            }
        } catch (HttpError e) {
            sendText(exchange, e.status, e.getMessage());
        } catch (RuntimeException | IOException e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JsonObject googleApks(HttpExchange exchange, JsonObject param) throws HttpError, IOException {
        JsonElement packages = param.get("packages");
        if (packages == null || !packages.isJsonArray()) {
            throw new HttpError(400, "param needs a packages array");
        }
        Properties names = loadProperties(new File(dataDir, "google/packages.properties"));
        JsonArray data = new JsonArray();
        for (JsonElement element : packages.getAsJsonArray()) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new HttpError(400, "packages must hold strings");
            }
            String name = element.getAsString();
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
                continue;
            }
            File file = new File(dataDir, "google/" + name + ".apk");
            if (!file.isFile()) {
                file = new File(dataDir, "google/" + name + ".zip");
            }
            if (!file.isFile()) {
                continue;
            }
            JsonObject app = new JsonObject();
            app.addProperty("packageName", names.getProperty(name, ""));
            app.addProperty("appName", name);
            app.addProperty("apkUrl", fileUrl(exchange, file));
            app.addProperty("size", file.length());
            app.addProperty("md5", md5(file));
            data.add(app);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private JsonObject selfVersion(HttpExchange exchange) throws HttpError, IOException {
        File propsFile = new File(dataDir, "self/version.properties");
        File apk = new File(dataDir, "self/update.apk");
        if (!propsFile.isFile() || !apk.isFile()) {
            throw new HttpError(404, "no self/version.properties or self/update.apk");
        }
        Properties props = loadProperties(propsFile);
        JsonObject data = new JsonObject();
        data.addProperty("versionCode", Integer.parseInt(props.getProperty("versionCode", "0").trim()));
        data.addProperty("updateMsg", props.getProperty("updateMsg", ""));
        data.addProperty("isForce", Integer.parseInt(props.getProperty("isForce", "0").trim()));
        data.addProperty("downloadUrl", fileUrl(exchange, apk));
        return withCode(data);
    }

    private JsonObject toolsList(HttpExchange exchange, String category, JsonObject param)
            throws HttpError, IOException {
        int start;
        int size;
        try {
            start = param.get("start").getAsInt();
            size = param.get("size").getAsInt();
        } catch (RuntimeException e) {
            throw new HttpError(400, "param needs integer start and size");
        }
        if (start < 0 || size < 0) {
            throw new HttpError(400, "start and size must not be negative");
        }
        File dir = new File(dataDir, "tools/" + category);
        Properties categoryProps = loadProperties(new File(dir, "category.properties"));
        File[] apks = dir.listFiles((d, n) -> n.endsWith(".apk") && new File(d, n).isFile());
        if (apks == null) {
            apks = new File[0];
        }
        Arrays.sort(apks, (a, b) -> a.getName().compareTo(b.getName()));
        JsonArray list = new JsonArray();
        for (int i = start; i < apks.length && i - start < size; i++) {
            File apk = apks[i];
            String base = apk.getName().substring(0, apk.getName().length() - ".apk".length());
            Properties props = loadProperties(new File(dir, base + ".properties"));
            File icon = new File(dir, base + ".png");
            JsonObject app = new JsonObject();
            if (icon.isFile()) {
                app.addProperty("icon", fileUrl(exchange, icon));
            }
            app.addProperty("name", base.replaceFirst("^[0-9]+-", ""));
            app.addProperty("shortDesc", props.getProperty("shortDesc", ""));
            app.addProperty("packageName", props.getProperty("packageName", ""));
            app.addProperty("apkUrl", fileUrl(exchange, apk));
            app.addProperty("md5", md5(apk));
            app.addProperty("installDesc", props.getProperty("installDesc", ""));
            list.add(app);
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", categoryProps.getProperty("title", ""));
        data.addProperty("description", categoryProps.getProperty("description", ""));
        data.add("list", list);
        return withCode(data);
    }

    private void sendFile(HttpExchange exchange, String relative) throws HttpError, IOException {
        File file = new File(dataDir, relative).getCanonicalFile();
        if (relative.isEmpty() || !file.getPath().startsWith(dataDir.getPath() + File.separator)
                || !file.isFile()) {
            throw new HttpError(404, "no such file");
        }
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            copy(in, out);
        }
    }

    /** Reads the form-urlencoded body and parses its "param" field as a JSON object. */
    private static JsonObject readParam(HttpExchange exchange) throws HttpError, IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            copy(in, body);
        }
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("param")) {
                try {
                    JsonElement param = JsonParser.parseString(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    if (param.isJsonObject()) {
                        return param.getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    // Falls through to the 400 below.
                }
                throw new HttpError(400, "param is not a JSON object");
            }
        }
        throw new HttpError(400, "no param field");
    }

    /** The download URL of a file inside the data folder, on the host the request was sent to. */
    private String fileUrl(HttpExchange exchange, File file) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + getPort();
        }
        String relative = file.getCanonicalPath().substring(dataDir.getPath().length() + 1);
        StringBuilder url = new StringBuilder("http://").append(host).append("/files");
        for (String segment : relative.replace(File.separatorChar, '/').split("/")) {
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return url.toString();
    }

    private static JsonObject withCode(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", data);
        return answer;
    }

    private static void requireMethod(String method, String wanted) throws HttpError {
        if (!wanted.equals(method)) {
            throw new HttpError(405, "use " + wanted);
        }
    }

    /** Loads a UTF-8 properties file; a missing file gives empty properties. */
    private static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        return props;
    }

    private static String md5(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text + "\n");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
