package pt.norvatra.companyplus.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub of the portal's REST API (the real server can't be had here): a small working HTTPS server on this
 * machine that serves the endpoints of ApiRetrofitCalls that the app's jobs call, with the JSON shapes of
 * ws/model, state kept in memory and seeded from stubs/server/seed.json. Logins check the password hash
 * the app sends, tokens are issued, checked on each call and dropped at logout, and every change the app
 * makes is kept and read back. It also serves the files the app downloads (PDFs, attachments, avatars, GIFs).
 *
 * Run on its own (README): HTTPS on 127.0.0.1:443 (needs root), with the key tools/stub-tls.sh made.
 * Clients trust it through the trust store beside that key (the tests' JVM gets javax.net.ssl.trustStore).
 */
public final class PortalStub {

    public static final String API = "/app/api/v1/";
    private static final String PASS = "changeit";

    private final Gson gson = new Gson();
    private final String host;
    private final String base;
    private final File tlsDir;
    private HttpsServer server;
    private JsonObject seed;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();        // token -> user id
    private final Map<String, JsonObject> pendingAuth = new HashMap<>(); // auth token -> user
    private final Map<String, byte[]> files = new HashMap<>();          // path -> content
    private int nextId = 100;

    public PortalStub(String host, File tlsDir) {
        this.host = host;
        this.base = "https://" + host;
        this.tlsDir = tlsDir;
    }

    /** The https://host the app reaches this server at (set it as the companyplus.host setting). */
    public String base() {
        return base;
    }

    public synchronized void start(int port) throws Exception {
        reset();
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Back to the seeded state: users, notes, chats, evaluations, insurances and files. */
    public synchronized void reset() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(
                new File(System.getProperty("companyplus.stub.seed", "stubs/server/seed.json")).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        users.clear();
        tokens.clear();
        pendingAuth.clear();
        files.clear();
        for (JsonElement u : seed.getAsJsonArray("users")) users.put(str(u, "id"), u.getAsJsonObject());
        for (JsonElement i : seed.getAsJsonArray("insurances")) {
            JsonObject item = i.getAsJsonObject();
            String path = "/storage/insurances/seguro_" + item.get("id").getAsInt() + ".pdf";
            item.addProperty("insurance_path", path);
            item.addProperty("is_cancelled", false);
            files.put(path, StubFiles.pdfWithSignatureField("Seguro " + item.get("id").getAsInt() + " - "
                    + str(item, "client_name")));
        }
        for (JsonObject u : users.values()) {
            if (u.has("photo")) files.put(str(u, "photo"), StubFiles.png(0x1565C0 + 0x101010 * Integer.parseInt(str(u, "id"))));
        }
        for (JsonElement g : seed.getAsJsonArray("gifs")) files.put("/storage/gifs/" + str(g, "id") + ".gif", StubFiles.gif());
        files.put("/storage/chat/fatura_1001.pdf", StubFiles.pdfWithSignatureField("Fatura 1001"));
        files.put("/storage/files/relatorio.pdf", StubFiles.pdfWithSignatureField("Relatório"));
    }

    // region: HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500, false, "Erro interno: " + e);
        }
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, HttpExchange ex) throws IOException {
        if (files.containsKey(path)) return new Reply(200, files.get(path), StubFiles.type(path));
        if (path.equals("/stub/gifs")) return gifs();
        if (!path.startsWith(API)) return status(404, false, "Página não encontrada");
        String p = path.substring(API.length());
        byte[] raw = readAll(ex.getRequestBody());
        JsonObject body = raw.length > 0 && raw[0] == '{' ? JsonParser.parseString(
                new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        switch (p) {
            case "endpoints.php": return channels();
            case "users/login/": return login(body);
            case "users/login/auth/": return authLogin(body);
            case "users/password-recovery": return recovery(body);
            default: break;
        }
        JsonObject user = users.get(tokens.get(ex.getRequestHeaders().getFirst("Token")));
        if (user == null) return status(401, false, "Sessão expirada. Inicie sessão novamente.");
        String token = ex.getRequestHeaders().getFirst("Token");
        Matcher m;
        if (p.equals("users/renew-token")) return renew(token, user);
        if (p.equals("users/token/detail/")) return data("userDetails", details(user));
        if (p.equals("users/logout")) {
            tokens.remove(token);
            return status(200, true, "Sessão terminada.");
        }
        if (p.equals("app/menu")) return menu();
        if (p.equals("users/login/store/")) return storeLogin(user, body);
        if ((m = match("stores/([^/]+)/", p)) != null) return store(user, m.group(1));
        if (p.equals("notes/add/")) return StubNotes.add(this, user, body);
        if ((m = match("notes/get/([^/]+)/([^/]+)/", p)) != null) return StubNotes.list(this, m.group(1), m.group(2));
        if ((m = match("notes/([^/]+)/(edit|delete|highlight/([01]))/", p)) != null)
            return StubNotes.change(this, user, m.group(1), m.group(2), m.group(3), body);
        if (p.equals("chat/all/")) return StubChats.all(this, user);
        if (p.equals("chat/new/")) return StubChats.create(this, user, body);
        if ((m = match("chat/([^/]+)/", p)) != null) return StubChats.one(this, user, m.group(1));
        if ((m = match("chat/([^/]+)/(archived|active)/", p)) != null) return StubChats.state(this, user, m.group(1), m.group(2));
        if ((m = match("chat/([^/]+)/send/(attachment/)?", p)) != null)
            return StubChats.send(this, user, m.group(1), m.group(2) != null, body);
        if ((m = match("evaluations/([0-9]+)/", p)) != null) return StubEvaluations.get(this, user, m.group(1));
        if ((m = match("evaluations/([0-9]+)/answer/", p)) != null) return StubEvaluations.answer(this, user, m.group(1), body);
        if ((m = match("clients/insurances/all/([0-9]+)", p)) != null) return StubInsurances.page(this, Integer.parseInt(m.group(1)));
        if ((m = match("clients/insurances/([0-9]+)/pdf/(signed|upload)/", p)) != null)
            return StubInsurances.pdf(this, Integer.parseInt(m.group(1)), m.group(2), raw);
        return status(404, false, "Pedido desconhecido: " + p);
    }

    // endregion

    // region: sign-in and session

    private Reply channels() {
        JsonArray list = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("channels")) {
            JsonObject channel = c.getAsJsonObject().deepCopy();
            channel.addProperty("environment", base + str(channel, "environment"));
            list.add(channel);
        }
        JsonObject o = new JsonObject();
        o.add("endpoints", list);
        return new Reply(200, o);
    }

    private JsonObject byEmail(JsonObject body) {
        String email = str(body, "email");
        for (JsonObject u : users.values()) {
            if (email != null && str(u, "email").equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private Reply login(JsonObject body) {
        JsonObject user = byEmail(body);
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            return status(400, false, "Email ou palavra-passe inválidos.");
        }
        JsonObject data = new JsonObject();
        if (user.has("twofa")) {
            String authToken = UUID.randomUUID().toString();
            pendingAuth.put(authToken, user);
            data.addProperty("authToken", authToken);
            data.addProperty("authType", str(user.getAsJsonObject("twofa"), "type"));
            return reply(200, data, true, "Introduza o código de verificação.");
        }
        return session(user);
    }

    private Reply authLogin(JsonObject body) {
        JsonObject user = pendingAuth.get(str(body, "authToken"));
        if (user == null || !str(user.getAsJsonObject("twofa"), "code").equals(str(body, "value"))) {
            return status(400, false, "Código de verificação inválido.");
        }
        pendingAuth.remove(str(body, "authToken"));
        return session(user);
    }

    private Reply session(JsonObject user) {
        JsonObject data = new JsonObject();
        data.addProperty("token", issue(user));
        data.addProperty("baseUrl", base);
        return reply(200, data, true, "Bem-vindo(a), " + str(user, "name") + "!");
    }

    private String issue(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(user, "id"));
        return token;
    }

    private Reply recovery(JsonObject body) {
        JsonObject user = byEmail(body);
        if (user == null) return status(400, false, "Não existe nenhuma conta com esse email.");
        return status(200, true, "Enviámos as instruções de recuperação para " + str(user, "email") + ".");
    }

    private Reply renew(String token, JsonObject user) {
        tokens.remove(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", issue(user));
        data.add("userDetails", details(user));
        return reply(200, data, true, "Sessão renovada.");
    }

    /** A user as the app reads UserDetails: the stored fields less the password, PIN and 2FA secret. */
    JsonObject details(JsonObject user) {
        JsonObject d = user.deepCopy();
        d.remove("password");
        d.remove("twofa");
        d.remove("store_pin");
        d.addProperty("has_store_pin", user.has("store_pin") ? 1 : 0);
        return d;
    }

    JsonObject user(String id) {
        return users.get(id);
    }

    Iterable<JsonObject> allUsers() {
        return users.values();
    }

    private Reply menu() {
        JsonObject data = new JsonObject();
        data.addProperty("baseUrl", base);
        data.add("menu", seed.getAsJsonArray("menu"));
        return reply(200, data, true, null);
    }

    private Reply store(JsonObject user, String storeId) {
        if (!storeId.equals(str(user, "store_id"))) return status(403, false, "Sem acesso a esta loja.");
        JsonObject item = details(user);
        JsonArray workers = new JsonArray();
        for (JsonObject u : users.values()) {
            if (storeId.equals(str(u, "associated_store_id"))) workers.add(details(u));
        }
        item.add("users", workers);
        return data("item", item);
    }

    private Reply storeLogin(JsonObject store, JsonObject body) {
        JsonObject worker = users.get(String.valueOf(body.get("user_id").getAsInt()));
        if (worker == null || !str(store, "store_id").equals(str(worker, "associated_store_id"))) {
            return status(400, false, "Colaborador desconhecido.");
        }
        String pin = body.has("store_pin") && !body.get("store_pin").isJsonNull() ? body.get("store_pin").getAsString() : null;
        if (worker.has("store_pin") && !str(worker, "store_pin").equals(pin)) return status(400, false, "PIN inválido.");
        JsonObject data = new JsonObject();
        data.addProperty("token", issue(worker));
        return reply(200, data, true, "Perfil de " + str(worker, "name") + " selecionado.");
    }

    private Reply gifs() {
        JsonArray list = new JsonArray();
        for (JsonElement g : seed.getAsJsonArray("gifs")) {
            JsonObject o = g.getAsJsonObject().deepCopy();
            o.addProperty("url", base + "/storage/gifs/" + str(g, "id") + ".gif");
            list.add(o);
        }
        return new Reply(200, list);
    }

    // endregion

    // region: shared helpers for the handlers

    JsonObject seed() {
        return seed;
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    byte[] file(String path) {
        return files.get(path);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static JsonObject statusOf(boolean success, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("success", success);
        s.addProperty("message", message);
        return s;
    }

    static Reply status(int code, boolean success, String message) {
        JsonObject o = new JsonObject();
        o.add("status", statusOf(success, message));
        return new Reply(code, o);
    }

    static Reply reply(int code, JsonElement data, boolean success, String message) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("status", statusOf(success, message));
        return new Reply(code, o);
    }

    static Reply data(String key, JsonElement value) {
        JsonObject d = new JsonObject();
        d.add(key, value);
        return reply(200, d, true, null);
    }

    /** Stores a data URI ("data:@file/<mime>;base64,...") as a file and returns its path. */
    String storeDataUri(String folder, String name, String uri) {
        String path = folder + newId() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, Base64.getMimeDecoder().decode(uri.substring(uri.indexOf(',') + 1)));
        return path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, JsonElement json) {
            this(code, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    // endregion

    // region: TLS

    /** The stub's key and certificate for 127.0.0.1, made by tools/stub-tls.sh (the build runs it). */
    private SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tlsDir, "stub.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // endregion

    public static void main(String[] args) throws Exception {
        PortalStub stub = new PortalStub("127.0.0.1", new File(args.length > 1 ? args[1] : "target/stub-tls"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        stub.start(port);
        System.out.println("Portal stub on https://127.0.0.1:" + port + API);
        Thread.currentThread().join();
    }
}
