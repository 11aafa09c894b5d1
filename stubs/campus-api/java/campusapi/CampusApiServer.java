// Stand-in for the campus REST API (not available here): in-memory state seeded from campus-seed.json, on 127.0.0.1.
package campusapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CampusApiServer {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final long DAY = 86400000L;
    static final String INSTITUTIONAL = "Institucional";

    static class Acc {
        String id, rut, password, email, firstName, lastName, profilePicture, color = "#eb5e4b";
        boolean guest, notif_sound = true;
        List<String> sources;
        List<String> devices = new ArrayList<>();
        Set<String> read = new HashSet<>();
    }

    static class Fac {
        String _id, name, color, phone, url, email, address;
    }

    static class Pub {
        String id, type, source, title, brief, content, image, address;
        double ago, on;
        int fbShares, shares, views;
        long at, date;
        Set<String> likes = new HashSet<>(), attend = new HashSet<>();
    }

    static class Com {
        String id, pub, owner, message;
        double ago;
        long at;
    }

    static class Note {
        String id, title, content, image;
        double ago;
        long at;
    }

    static class Seed {
        List<Acc> accounts;
        List<Fac> faculties;
        List<Pub> publications;
        List<Com> comments;
        List<Note> notifications;
        JsonArray sidebar;
        String banner;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Seed s;
    final Map<String, Acc> tokens = new HashMap<>(), codes = new HashMap<>();
    final Random random = new Random();
    int seq = 1000;
    HttpServer http;
    /** Feedback texts received, oldest first. */
    public final List<String> feedbacks = Collections.synchronizedList(new ArrayList<String>());

    CampusApiServer() throws IOException {
        InputStream in = CampusApiServer.class.getResourceAsStream("/campus-seed.json");
        if (in == null) in = new FileInputStream("stubs/campus-api/data/campus-seed.json");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            s = G.fromJson(r, Seed.class);
        }
        long now = System.currentTimeMillis(), today = now - now % DAY;
        for (Pub p : s.publications) {
            p.at = now - (long) (p.ago * DAY);
            p.date = today + (long) p.on * DAY + 15 * 3600000L;
        }
        for (Com c : s.comments) c.at = now - (long) (c.ago * DAY);
        for (Note n : s.notifications) n.at = now - (long) (n.ago * DAY);
        s.publications.sort(Comparator.comparingLong((Pub p) -> -p.at));
        s.comments.sort(Comparator.comparingLong((Com c) -> -c.at));
        s.notifications.sort(Comparator.comparingLong((Note n) -> -n.at));
    }

    public static CampusApiServer start(int port) throws IOException {
        CampusApiServer c = new CampusApiServer();
        c.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        c.http.createContext("/", c::handle);
        c.http.start();
        return c;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 0);
        System.out.println("Campus API stand-in at " + start(port).url());
    }

    // ---- read access for tests

    public synchronized int likesOf(String pubId) { return pub(pubId).likes.size(); }

    public synchronized int attendantsOf(String pubId) { return pub(pubId).attend.size(); }

    public synchronized int sharesOf(String pubId) { return pub(pubId).shares; }

    public synchronized int viewsOf(String pubId) { return pub(pubId).views; }

    public synchronized List<String> commentsOf(String pubId) {
        List<String> l = new ArrayList<>();
        for (Com c : s.comments) if (c.pub.equals(pubId)) l.add(c.message);
        return l;
    }

    public synchronized List<String> devicesOf(String rut) { return new ArrayList<>(acc(rut).devices); }

    public synchronized List<String> sourcesOf(String rut) {
        List<String> l = new ArrayList<>();
        for (Fac f : facs(acc(rut))) l.add(f.name);
        return l;
    }

    public synchronized boolean isRead(String rut, String notificationId) { return acc(rut).read.contains(notificationId); }

    public synchronized String codeOf(String email) {
        for (Map.Entry<String, Acc> e : codes.entrySet()) if (e.getValue().email.equalsIgnoreCase(email)) return e.getKey();
        return null;
    }

    /** A valid access token for the account, as a login would give. */
    public synchronized String tokenFor(String rut) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, acc(rut));
        return t;
    }

    // ---- HTTP

    void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String[] p = x.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
            if (p[0].equals("img")) {
                if (p.length != 2 || !p[1].matches("[0-9a-fA-F]{6}\\.png")) throw new Fail(404, "No encontrado");
                out = png(Integer.parseInt(p[1].substring(0, 6), 16));
                type = "image/png";
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                InputStream in = x.getRequestBody();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                JsonObject body = G.fromJson(b.toString("UTF-8"), JsonObject.class);
                String host = x.getRequestHeaders().getFirst("Host");
                Object r;
                synchronized (this) {
                    r = route(x.getRequestMethod(), p, query(x.getRequestURI().getRawQuery()),
                            body == null ? new JsonObject() : body, x.getRequestHeaders().getFirst("Authorization"));
                }
                out = G.toJson(r).replace("{base}", host == null ? url() : "http://" + host + "/").getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            out = G.toJson(map("message", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException ? 400 : 500;
            out = G.toJson(map("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    Object route(String m, String[] p, Map<String, String> q, JsonObject b, String token) {
        String key = m + " " + p[0] + (p.length > 1 ? "/*" : "") + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/*" : "");
        if (p[0].equals("me") || p[0].equals("auth")) key = m + " " + String.join("/", p);
        switch (key) {
            case "POST auth/login":
                return login(b, false);
            case "POST auth/guest":
                return login(b, true);
            case "POST auth/forgot": {
                String email = str(b, "email");
                Acc a = find(s.accounts, x -> !x.guest && x.email.equalsIgnoreCase(email), "Correo no registrado");
                codes.values().removeIf(v -> v == a);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(code, a);
                // The code is sent by e-mail (here: printed), never in the answer.
                System.err.println("campus-api: código de recuperación para " + email + ": " + code);
                return map();
            }
            case "POST auth/restore": {
                String pw = str(b, "password");
                if (pw.isEmpty()) throw new Fail(400, "Contraseña vacía");
                Acc a = codes.remove(str(b, "token"));
                if (a == null) throw new Fail(401, "Código inválido");
                a.password = pw;
                return me(a);
            }
        }
        Acc a = token == null ? null : tokens.get(token);
        if (a == null) throw new Fail(401, "Token inválido");
        switch (key) {
            case "GET me":
                return me(a);
            case "POST me/devices": {
                String d = str(b, "deviceToken");
                if (d.isEmpty()) throw new Fail(400, "Falta deviceToken");
                if (!a.devices.contains(d)) a.devices.add(d);
                return map("devices", a.devices);
            }
            case "GET me/sources":
                return map("sources", facs(a));
            case "PUT me/sources": {
                List<String> ids = new ArrayList<>();
                JsonArray arr = b.getAsJsonArray("publicationSources");
                if (arr != null) for (JsonElement e : arr) if (fac(e.getAsString()) != null) ids.add(e.getAsString());
                if (ids.isEmpty()) throw new Fail(400, "Sin facultades");
                a.sources = ids;
                return map("sources", facs(a));
            }
            case "GET faculties":
                return map("sources", s.faculties);
            case "GET banner":
                return map("picture", s.banner);
            case "GET sidebar":
                return map("sideBar", s.sidebar);
            case "POST feedback": {
                String t = str(b, "feedback");
                if (t.isEmpty()) throw new Fail(400, "Comentario vacío");
                feedbacks.add(t);
                return map("received", feedbacks.size());
            }
            case "GET notifications": {
                List<Object> l = new ArrayList<>();
                for (Note n : page(s.notifications, q)) l.add(note(n, a));
                return map("notifications", l);
            }
            case "GET notifications/*":
                return map("notification", note(note(p[1]), a));
            case "PUT notifications/*/view":
                a.read.add(note(p[1]).id);
                return note(note(p[1]), a);
            case "GET publications": {
                String t = q.get("type");
                List<String> src = sourceIds(a);
                List<Pub> l = new ArrayList<>();
                for (Pub x : s.publications) if (src.contains(x.source) && (t == null || t.equalsIgnoreCase(x.type))) l.add(x);
                List<Object> out = new ArrayList<>();
                for (Pub x : page(l, q)) out.add(pub(x, a));
                return map("publications", out);
            }
        }
        if (!p[0].equals("publications") || p.length < 3) throw new Fail(404, "No encontrado");
        Pub x = pub(p[1]);
        switch (key) {
            case "POST publications/*/like":
                if (a.guest) throw new Fail(403, "No disponible para invitados");
                x.likes.add(a.id);
                break;
            case "DELETE publications/*/like":
                x.likes.remove(a.id);
                break;
            case "POST publications/*/schedule":
                x.attend.add(a.id);
                break;
            case "DELETE publications/*/schedule":
                x.attend.remove(a.id);
                break;
            case "POST publications/*/share":
                x.shares++;
                break;
            case "POST publications/*/view":
                x.views++;
                break;
            case "GET publications/*/comments": {
                List<Object> l = new ArrayList<>();
                for (Com c : s.comments) if (c.pub.equals(x.id)) l.add(com(c));
                return map("comments", l);
            }
            case "POST publications/*/comments": {
                if (a.guest) throw new Fail(403, "No disponible para invitados");
                Com c = new Com();
                c.message = str(b, "message");
                if (c.message.isEmpty()) throw new Fail(400, "Comentario vacío");
                c.id = "c" + seq++;
                c.pub = x.id;
                c.owner = a.id;
                c.at = System.currentTimeMillis();
                s.comments.add(0, c);
                return map("_id", c.id);
            }
            case "DELETE publications/*/comments/*": {
                Com c = find(s.comments, y -> y.id.equals(p[3]) && y.pub.equals(x.id), "Comentario no encontrado");
                if (!c.owner.equals(a.id)) throw new Fail(403, "Solo puedes eliminar tus comentarios");
                s.comments.remove(c);
                return map("_id", c.id);
            }
            default:
                throw new Fail(404, "No encontrado");
        }
        return pub(x, a);
    }

    Object login(JsonObject b, boolean guest) {
        String uid = str(b, "uid").replace(".", "");
        Acc a = find(s.accounts, x -> x.guest == guest && x.rut.replace(".", "").equalsIgnoreCase(uid), "Cuenta no encontrada");
        if (!guest && !a.password.equals(str(b, "password"))) throw new Fail(400, "Contraseña incorrecta");
        String t = UUID.randomUUID().toString();
        tokens.put(t, a);
        return map("accessToken", t, "refreshToken", UUID.randomUUID().toString(), "user", map("_id", a.id,
                "firstName", a.firstName, "lastName", a.lastName, "profilePicture", a.profilePicture, "email", a.email,
                "notif_sound", a.notif_sound));
    }

    Object me(Acc a) {
        List<Object> ps = new ArrayList<>();
        for (Fac f : facs(a)) ps.add(map("_id", f._id, "companyId", "uc", "mainSource", INSTITUTIONAL.equals(f.name), "color", f.color));
        return map("response", map("user", map("_uid", a.id, "firstName", a.firstName, "lastName", a.lastName,
                "publicId", a.rut, "profilePicture", a.profilePicture, "email", a.email, "publicationSources", ps), "sources", ps));
    }

    Object pub(Pub p, Acc a) {
        Fac f = fac(p.source);
        int comments = 0;
        for (Com c : s.comments) if (c.pub.equals(p.id)) comments++;
        Map<String, Object> m = map("id", p.id, "type", p.type, "color", f.color,
                "image", p.image != null ? p.image : "{base}img/" + f.color.substring(1) + ".png", "content", p.content,
                "brief", p.brief, "likes", p.likes.size(), "title", p.title, "publishedAt", fmt(p.at), "comments", comments,
                "fbShares", p.fbShares, "liked", p.likes.contains(a.id), "attendants", p.attend.size(), "shares", p.shares,
                "source", map("_id", f._id, "name", f.name, "color", f.color));
        if ("Event".equals(p.type)) {
            m.put("date", fmt(p.date));
            m.put("address", p.address);
        }
        return m;
    }

    Object com(Com c) {
        Acc o = find(s.accounts, x -> x.id.equals(c.owner), "Cuenta no encontrada");
        return map("id", c.id, "message", c.message, "ownerName", o.firstName + " " + o.lastName,
                "ownerProfileImage", o.profilePicture, "publishedAt", fmt(c.at), "ownerId", o.email, "color", o.color);
    }

    Object note(Note n, Acc a) {
        return map("id", n.id, "image", n.image != null ? n.image : s.banner, "content", n.content, "title", n.title,
                "publishedAt", fmt(n.at), "read", a.read.contains(n.id));
    }

    // ---- lookups and helpers

    Pub pub(String id) { return find(s.publications, x -> x.id.equals(id), "Publicación no encontrada"); }

    Note note(String id) { return find(s.notifications, x -> x.id.equals(id), "Notificación no encontrada"); }

    Acc acc(String rut) { return find(s.accounts, x -> x.rut.equals(rut), "Cuenta no encontrada"); }

    Fac fac(String id) {
        for (Fac f : s.faculties) if (f._id.equals(id)) return f;
        return null;
    }

    List<String> sourceIds(Acc a) {
        if (a.sources != null) return a.sources;
        List<String> l = new ArrayList<>();
        for (Fac f : s.faculties) l.add(f._id);
        return l;
    }

    List<Fac> facs(Acc a) {
        List<Fac> l = new ArrayList<>();
        for (String id : sourceIds(a)) l.add(fac(id));
        return l;
    }

    static <T> T find(List<T> l, Predicate<T> p, String missing) {
        for (T t : l) if (p.test(t)) return t;
        throw new Fail(404, missing);
    }

    static <T> List<T> page(List<T> l, Map<String, String> q) {
        int limit = Integer.parseInt(q.getOrDefault("limit", "15")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * limit;
        return from < 0 || from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + limit));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static String fmt(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(t);
    }

    /** A solid 64x32 PNG of the given colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int i = 0; i < 64; i++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(64);
        h.writeInt(32);
        h.write(new byte[]{8, 2, 0, 0, 0});
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        byte[] td = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        d.write(td);
        CRC32 c = new CRC32();
        c.update(td);
        d.writeInt((int) c.getValue());
    }
}
