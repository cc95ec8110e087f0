// Stand-in for the app's server, which cannot be had: a small working HTTP server on this machine
// that keeps its own state (accounts and codes, posts, rates, favourites, reports, carts and places
// left) in memory and takes its catalogue from stubs/server/catalogue.json. Sign-in sends no SMS: it
// prints the code. The bank portal is not rebuilt: getBpReFId only hands out a payment reference.
package com.drariren.iranhdm.standin;

import com.drariren.iranhdm.Tools.PersianCalendar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    public static final String DIR = System.getProperty("iranhdm.stubs", "stubs/server");
    static final String STATUS_KEY = "IranHdmStatusKey";
    static final int PAGE = 2;

    public final JSONObject catalogue;
    /** How many requests have been answered. */
    public final java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Integer> placesTaken = new HashMap<>();
    final Map<String, List<JSONObject>> carts = new HashMap<>();
    final Map<String, Integer> views = new HashMap<>();
    final File uploads;
    final Random random = new Random();
    int nextId = 100;
    HttpServer http;

    public static class Post {
        public String id, accId, text, type, pic, video;
        long subjectId, date;
        public int status;
        final Map<String, Integer> rates = new HashMap<>();
        final Map<String, Integer> reports = new HashMap<>();
        final List<String> favs = new ArrayList<>();
    }

    public StandInServer() throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray a = catalogue.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) accounts.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        JSONArray p = catalogue.getJSONArray("posts");
        for (int i = 0; i < p.length(); i++) {
            JSONObject j = p.getJSONObject(i);
            Post post = new Post();
            post.id = j.getString("id");
            post.accId = j.getString("accId");
            post.subjectId = j.getLong("subjectId");
            post.text = j.getString("text");
            post.type = j.getString("type");
            post.pic = j.getString("pic");
            post.video = j.getString("video");
            post.status = j.getInt("status");
            post.date = j.getLong("date");
            posts.put(post.id, post);
        }
        uploads = Files.createTempDirectory("iranhdm-uploads").toFile();
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Requests are answered side by side, as a real server does; the API itself runs one at a time.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    /** The sign-in codes issued and not yet used, by account id. */
    public Map<String, String> codesIssued() {
        return codes;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new StandInServer().start(Integer.parseInt(System.getProperty("iranhdm.port", "8765")));
        System.out.println("stand-in server listening on http://127.0.0.1:" + port + "/");
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            byte[] request = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") || path.startsWith("/uploads/")) {
                body = file(path, ex.getRequestURI().getQuery());
                type = "application/octet-stream";
                if (body == null) {
                    code = 404;
                    body = new byte[0];
                }
            } else if (path.startsWith("/api/")) {
                String method = path.substring(5).replaceAll("/$", "");
                String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Map<String, Object> form = contentType.startsWith("multipart/") ? multipart(request, contentType) : urlForm(request);
                body = api(method, form).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        answered.incrementAndGet();
    }

    byte[] file(String path, String query) throws IOException {
        File f = path.startsWith("/files/") ? new File(DIR, path.substring(1)) : new File(uploads, path.substring(9));
        if (!f.isFile()) return null;
        byte[] data = Files.readAllBytes(f.toPath());
        int size = query != null && query.startsWith("size=") ? Integer.parseInt(query.substring(5)) : 0;
        return size > 0 ? Thumbs.scale(data, size * 160) : data;
    }

    static Map<String, Object> urlForm(byte[] body) throws IOException {
        Map<String, Object> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Text parts as Strings; file parts as {filename, bytes} Object arrays. */
    static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> form = new HashMap<>();
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                String filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                form.put(name, new Object[]{filename, content.getBytes(StandardCharsets.ISO_8859_1)});
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // ---- codings shared with the app ----

    static String code(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String coded) {
        return new String(Base64.getDecoder().decode(coded), StandardCharsets.UTF_8);
    }

    static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STATUS_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /** The account an id names, whether it is sent plain or coded (once or twice). */
    public JSONObject account(String id) {
        for (int i = 0; i < 3 && id != null; i++) {
            if (accounts.containsKey(id)) return accounts.get(id);
            try {
                id = decode(id);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /** A post id, plain or coded. */
    public Post post(String id) {
        if (posts.containsKey(id)) return posts.get(id);
        try {
            return posts.get(decode(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String feId(String pic) {
        return pic.isEmpty() ? "0" : pic.replaceAll("\\W", "_");
    }

    static String persianDay(long millis) {
        return PersianCalendar.getPersianDate(new Date(millis));
    }

    static String toman(long rial) {
        return String.format(Locale.US, "%,d تومان", rial / 10);
    }

    // ---- the API ----

    public synchronized String api(String method, Map<String, Object> form) throws Exception {
        List<String> p = new ArrayList<>();
        boolean coded = "1".equals(form.get("coded"));
        for (int i = 1; form.containsKey("p" + i); i++) {
            String v = (String) form.get("p" + i);
            p.add(coded ? decode(v) : v);
        }
        JSONObject acc = p.isEmpty() ? null : account(p.get(0));
        JSONObject r = new JSONObject();
        switch (method) {
            case "getAppDetail": {
                // appUrl is read as a full address: this stand-in's own, with its port.
                JSONObject app = new JSONObject(catalogue.getJSONObject("app").toString());
                return app.put("appUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + app.getString("appUrl")).toString();
            }
            case "getCode": {
                String phone = p.get(0);
                if (!phone.matches("0\\d{10}")) return r.put("result", false).toString();
                JSONObject a = null;
                for (JSONObject x : accounts.values()) if (x.getString("phone").equals(phone)) a = x;
                if (a == null) {
                    a = new JSONObject().put("id", String.valueOf(nextId++)).put("phone", phone).put("name", "").put("family", "")
                            .put("userName", "").put("male", "0").put("nationalCode", "").put("cityCode", "0").put("birthDate", "0")
                            .put("slogan", "").put("presenter", "0").put("points", 0);
                    accounts.put(a.getString("id"), a);
                }
                String c = String.format(Locale.US, "%05d", random.nextInt(100000));
                codes.put(a.getString("id"), c);
                System.out.println("code for " + phone + ": " + c);
                return r.put("result", true).put("id", a.getString("id")).toString();
            }
            case "checkCode":
                if (acc == null || p.size() < 2 || !p.get(1).equals(codes.get(acc.getString("id")))) return r.put("result", false).toString();
                codes.remove(acc.getString("id"));
                return profile(acc).put("result", true).toString();
            case "login":
                acc = account((String) form.get("id"));
                return acc == null ? r.put("result", false).toString() : profile(acc).toString();
            case "topSlider": {
                JSONArray out = new JSONArray();
                JSONArray s = catalogue.getJSONArray("slider");
                for (int i = 0; i < s.length(); i++) {
                    JSONObject x = s.getJSONObject(i);
                    out.put(new JSONObject().put("id", x.getString("id")).put("title", x.getString("title")).put("pic", x.getString("pic"))
                            .put("feId", feId(x.getString("pic"))).put("type", x.getString("type")).put("layout", x.getString("layout")));
                }
                return r.put("contents", out).toString();
            }
            case "getMosaic":
                return mosaic(acc);
            case "contentView": {
                JSONObject c = find("contents", p.get(1));
                if (c == null) return "{}";
                int v = views.merge(c.getString("id"), 1, Integer::sum);
                return new JSONObject().put("date", c.getString("date")).put("viewCount", String.valueOf(v)).put("preTitle", c.getString("preTitle"))
                        .put("title", c.getString("title")).put("feId", feId(c.getString("pic"))).put("pic", c.getString("pic")).put("desc", c.getString("desc")).toString();
            }
            case "aboutUs":
                return r.put("about", catalogue.getString("about")).toString();
            case "contactUs":
                return catalogue.getJSONObject("contact").toString();
            case "getEvent": {
                JSONArray out = new JSONArray();
                for (JSONObject e : page(filterDated("events", p.get(2), p.get(3), p.get(4), p.get(6), "title", null), Integer.parseInt(p.get(5))))
                    out.put(new JSONObject().put("id", e.getString("id")).put("title", e.getString("title")).put("day", e.getString("day"))
                            .put("month", e.getString("month")).put("year", e.getString("year")));
                return r.put("results", out).toString();
            }
            case "eventView": {
                JSONObject e = find("events", p.get(1));
                if (e == null) return "{}";
                return new JSONObject().put("date", e.getString("year") + "/" + e.getString("month") + "/" + e.getString("day")).put("title", e.getString("title"))
                        .put("feId", feId(e.getString("pic"))).put("pic", e.getString("pic")).put("desc", e.getString("desc")).toString();
            }
            case "artilceList": {
                JSONArray out = new JSONArray();
                List<JSONObject> all = new ArrayList<>();
                JSONArray c = catalogue.getJSONArray("contents");
                for (int i = c.length() - 1; i >= 0; i--) all.add(c.getJSONObject(i));
                for (JSONObject x : page(all, Integer.parseInt(p.get(3))))
                    out.put(new JSONObject().put("id", x.getString("id")).put("title", x.getString("title")).put("date", x.getString("date"))
                            .put("lead", x.getString("lead")).put("pic", x.getString("pic")).put("feId", feId(x.getString("pic"))));
                return r.put("contents", out).toString();
            }
            case "shahidList": {
                JSONArray out = new JSONArray();
                for (JSONObject m : page(filterDated("martyrs", p.get(2), p.get(3), p.get(4), p.get(7), "title", "shDate"), Integer.parseInt(p.get(6))))
                    out.put(new JSONObject().put("id", m.getString("id")).put("title", m.getString("title")).put("pic", m.getString("pic"))
                            .put("feId", feId(m.getString("pic"))).put("date", m.getString("birthDate")).put("date2", m.getString("shDate")));
                return r.put("contents", out).toString();
            }
            case "shahidView": {
                JSONObject m = find("martyrs", p.get(1));
                if (m == null) return "{}";
                return new JSONObject().put("birthDate", m.getString("birthDate")).put("birthPlace", m.getString("birthPlace")).put("shDate", m.getString("shDate"))
                        .put("shPlace", m.getString("shPlace")).put("name", m.getString("title")).put("feId", feId(m.getString("pic")))
                        .put("pic", m.getString("pic")).put("bio", m.getString("bio")).put("vasiat", m.getString("vasiat")).toString();
            }
            default:
                return Club.api(this, method, p, acc, form);
        }
    }

    JSONObject profile(JSONObject a) throws JSONException {
        String avatar = a.optString("avatar", "");
        return new JSONObject().put("id", a.getString("id")).put("phone", a.getString("phone")).put("presenter", a.getString("presenter"))
                .put("male", a.getString("male")).put("nationalCode", a.getString("nationalCode")).put("feId", feId(avatar))
                .put("name", a.getString("name")).put("avatar", avatar).put("family", a.getString("family")).put("userName", a.getString("userName"))
                .put("slogan", a.getString("slogan")).put("birthDate", a.getString("birthDate")).put("cityCode", a.getString("cityCode"));
    }

    public JSONObject find(String list, String id) throws JSONException {
        JSONArray a = catalogue.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    /** Entries whose date (the "day"/"month"/"year" keys, or the y/m/d key) matches; 0 and "-1" match all. */
    List<JSONObject> filterDated(String list, String day, String month, String year, String search, String nameKey, String dateKey) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = catalogue.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.getJSONObject(i);
            String[] d = dateKey == null ? new String[]{x.getString("year"), x.getString("month"), x.getString("day")} : x.getString(dateKey).split("/");
            if (!matches(day, d[2]) || !matches(month, d[1]) || !matches(year, d[0])) continue;
            if (!search.equals("-1") && !x.getString(nameKey).contains(search)) continue;
            out.add(x);
        }
        return out;
    }

    static boolean matches(String wanted, String value) {
        return wanted.equals("0") || Integer.parseInt(wanted) == Integer.parseInt(value);
    }

    static <T> List<T> page(List<T> all, int page) {
        return all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), (page + 1) * PAGE));
    }

    String mosaic(JSONObject acc) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rows = catalogue.getJSONArray("mosaic");
        boolean admin = acc != null && acc.optBoolean("admin");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject contents = new JSONObject();
            JSONArray cs = row.getJSONArray("contents");
            for (int k = 0; k < cs.length(); k++) {
                JSONObject c = cs.getJSONObject(k);
                String pic = c.getString("pic");
                contents.put("content" + (k + 1), new JSONObject().put("name", c.getString("name")).put("id", c.getString("id"))
                        .put("type", c.getString("type")).put("openType", c.getInt("openType")).put("layoutType", c.getInt("layoutType"))
                        .put("data", c.getLong("data")).put("openCat", c.getBoolean("openCat")).put("pic2", pic).put("pic4", pic)
                        .put("feId2", feId(pic) + "_2").put("feId4", feId(pic) + "_4").toString());
            }
            out.put(new JSONObject().put("isAdmin", admin).put("rowNo", row.getString("rowNo")).put("rowType", row.getInt("rowType"))
                    .put("contents", contents.toString()));
        }
        return out.toString();
    }

    String save(Object[] file, String suffix) throws IOException {
        String name = (nextId++) + suffix;
        Files.write(new File(uploads, name).toPath(), (byte[]) file[1]);
        return "uploads/" + name;
    }
}
