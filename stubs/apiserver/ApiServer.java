// Stand-in of the app's server: a small HTTP server on 127.0.0.1 that speaks the app's protocol.
//   POST /api        body {"data": AES(params)}, reply AES(envelope)   (AppConfig.apiUrl)
//   POST /api/plain  body params as JSON, reply the envelope as JSON   (AppConfig.secondaryApiUrl)
//   GET  /captcha    PNG image captcha of a code kept in the session   (AppConfig.IMG_CODE_URL)
//   POST /upload     multipart photo; kept, reply AES(envelope with its URL)   (AppConfig.uploadUrl)
//   GET  /files/<n>  an uploaded file;  GET /page/<name>, GET /download: plain pages
// The session rides on a cookie. SMS codes are "sent" by writing "SMS <mobile> <code>" to stdout.
// Start: java -cp <classes>:<fastjson jar> apiserver.ApiServer [port] [minAppVersion]
package apiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.config.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ApiServer {

    public interface Service {
        JSONObject call(Session session, JSONObject params) throws Exception;
    }

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();
    private static final String COOKIE = "HRSESSID";
    private static volatile String base = "http://127.0.0.1:8360";
    // The charge to the user's bank card (props.coinRecharge, borrow.refundBF) is a billing service:
    // it answers unpaid unless a test's own call sets this on. Off whenever the stand-in starts.
    public static volatile boolean paymentsOn;
    static final String UNPAID = "扣款失败：银行卡支付暂不可用";

    static {
        AccountServices.registerAll();
        BorrowServices.registerAll();
        PropsServices.registerAll();
        InviteServices.registerAll();
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String minAppVersion;
    private final String key = AppConfig.apiKey;
    private final File fileDir;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> smsLast = new ConcurrentHashMap<String, String>();
    private final Random random = new SecureRandom();
    private volatile String lastImageCode;

    public static void register(String name, Service service) {
        SERVICES.put(name, service);
    }

    public static Service service(String name) {
        return SERVICES.get(name);
    }

    public static ApiServer start(int port, String minAppVersion) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new ApiServer(port, minAppVersion);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
        ApiServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("API stand-in on " + base() + (server.minAppVersion == null ? ""
                : " (minimum app version " + server.minAppVersion + ")"));
    }

    private ApiServer(int port, String minAppVersion) throws IOException {
        this.minAppVersion = minAppVersion;
        paymentsOn = false;
        this.fileDir = Files.createTempDirectory("apiserver-files").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
        base = "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static String base() {
        return base;
    }

    public Map<String, User> users() {
        return users;
    }

    // ---------------------------------------------------------------- envelopes

    public static JSONObject ok(Object data) {
        return ok(data, "");
    }

    public static JSONObject ok(Object data, String msg) {
        JSONObject env = new JSONObject(true);
        env.put("status", "y");
        env.put("msg", msg);
        env.put("data", data);
        return env;
    }

    public static JSONObject fail(String msg) {
        JSONObject env = new JSONObject(true);
        env.put("status", "n");
        env.put("msg", msg);
        env.put("data", null);
        return env;
    }

    public static JSONObject fail(String msg, int errcode) {
        JSONObject env = fail(msg);
        env.put("errcode", errcode);
        return env;
    }

    public static JSONObject notLoggedIn() {
        return fail("请先登录", 401);
    }

    // ---------------------------------------------------------------- SMS and image codes

    public String sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        smsLast.put(mobile, code);
        System.out.println("SMS " + mobile + " " + code);
        return code;
    }

    /** True when code is the one last sent to mobile; a matching code is used up. */
    public boolean checkSms(String mobile, String code) {
        if (mobile == null || code == null) return false;
        if (code.equals(smsCodes.get(mobile))) {
            smsCodes.remove(mobile);
            return true;
        }
        return false;
    }

    public String lastSms(String mobile) {
        return smsLast.get(mobile);
    }

    /** The code of the last captcha image drawn (also logged as "CAPTCHA <code>"). */
    public String lastImageCode() {
        return lastImageCode;
    }

    // ---------------------------------------------------------------- routing

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Session session = session(ex);
        if (path.equals("/api") && method.equals("POST")) {
            JSONObject reply;
            if (!versionOk(ex)) {
                reply = updateNeeded();
            } else {
                JSONObject body = JSON.parseObject(readBody(ex));
                String data = body == null ? null : body.getString("data");
                String params = null;
                try {
                    params = data == null ? null : decrypt(data);
                } catch (Exception e) {
                    System.out.println("BAD REQUEST " + e);
                }
                reply = params == null ? fail("请求数据错误") : call(session, JSON.parseObject(params));
            }
            send(ex, 200, "text/plain; charset=utf-8", encrypt(JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/plain") && method.equals("POST")) {
            JSONObject reply = versionOk(ex) ? call(session, JSON.parseObject(readBody(ex))) : updateNeeded();
            send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/captcha")) {
            send(ex, 200, "image/png", captcha(session));
        } else if (path.equals("/upload") && method.equals("POST")) {
            JSONObject reply = versionOk(ex) ? upload(ex, session) : updateNeeded();
            send(ex, 200, "text/plain; charset=utf-8", encrypt(JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            File f = new File(fileDir, name);
            if (!name.matches("[A-Za-z0-9_.-]+") || !f.isFile()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
            }
        } else if (path.startsWith("/page/")) {
            String name = path.substring("/page/".length());
            while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            String html = Pages.page(name, query(ex), session);
            if (html == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/download")) {
            send(ex, 200, "text/html; charset=utf-8", Pages.page("download", query(ex), session).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject call(Session session, JSONObject params) {
        if (params == null) return fail("请求数据错误");
        String name = params.getString("service");
        Service service = name == null ? null : SERVICES.get(name);
        if (service == null) return fail("未知服务: " + name);
        try {
            synchronized (this) {
                return service.call(session, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return fail("服务器错误: " + e);
        }
    }

    private Session session(HttpExchange ex) {
        String id = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) id = kv[1];
                }
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            Session s = new Session();
            s.server = this;
            sessions.put(id, s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        }
        return sessions.get(id);
    }

    // ---------------------------------------------------------------- app version

    private boolean versionOk(HttpExchange ex) {
        if (minAppVersion == null) return true;
        String v = ex.getRequestHeaders().getFirst("x-app-version");
        return v != null && compareVersions(v, minAppVersion) >= 0;
    }

    private JSONObject updateNeeded() {
        return fail("当前版本过低，请更新到" + minAppVersion + "或更高版本", 426);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr0(x[i]) : 0, q = i < y.length ? parseIntOr0(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int parseIntOr0(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- captcha

    private byte[] captcha(Session session) throws IOException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(chars.charAt(random.nextInt(chars.length())));
        session.imageCode = code.toString();
        lastImageCode = session.imageCode;
        System.out.println("CAPTCHA " + session.imageCode);

        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 29 + random.nextInt(6) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- upload

    /** Multipart upload: the first file part is kept; its field name says which photo it is. */
    private JSONObject upload(HttpExchange ex, Session session) throws IOException {
        if (session.user == null) return notLoggedIn();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return fail("请上传图片");
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;               // past the boundary and its CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String field = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            if (field != null && filename != null) {
                if (!field.matches("[A-Za-z0-9_]+")) return fail("上传字段错误");
                String ext = filename.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
                String name = field + "_" + UUID.randomUUID().toString().substring(0, 8) + ext;
                byte[] content = new byte[next - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                Files.write(new File(fileDir, name).toPath(), content);
                String url = base() + "/files/" + name;
                synchronized (this) {
                    session.user.profile.getJSONObject("photos").put(field, url);
                }
                return ok(url, "上传成功");
            }
            pos = next + 2;
        }
        return fail("请上传图片");
    }

    private static String headerParam(String head, String param) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(param)) return kv[1].replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- AES, as the app's AesCipher

    private Cipher cipher(int mode) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        return c;
    }

    String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
