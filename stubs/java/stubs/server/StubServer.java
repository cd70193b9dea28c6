/*
 * Stand-in for the app's server (appservlet), on 127.0.0.1:9000. It speaks the app's protocol, a form field in
 * and AES text out (the cipher and key of AESUtil), and decides from its own data file stubs/server/people.json.
 * OCR is out of reach: a decodable JPEG is read as the card of the holder that the data file names.
 * Runs in-process for the tests and the start, or alone through main().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrelix.shebao.dandong.AESUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each /appservlet/ request in serve: the two download paths get update.apk raw, and every
 * other path has its form body read, people.json reloaded, the request field decrypted, and a
 * handler picked by path. Unknown paths get 404. Handlers look people up through find, which
 * matches the account ignoring case and the name exactly when one is given, and answer with a code
 * of success, error, check or fail. The answer is encrypted before it is sent. Any exception while
 * serving becomes an encrypted error answer, or a bare 500 if even that fails.
 */
public class StubServer {
    public static final int PORT = 9000;
    private static final File DIR = new File("stubs/server");

    private static HttpServer server;

    /** Starts the server once per JVM and gives it back. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/appservlet/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serve(exchange);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            send(exchange, 200, encrypt(error("请求数据错误！").toString()).getBytes(StandardCharsets.UTF_8));
                        } catch (Exception ignored) {
                            send(exchange, 500, new byte[0]);
                        }
                    }
                }
            });
            server.start();
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/appservlet/");
    }

    private static void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/appservlet/".length());
        if (path.equals("download/update.apk") || path.equals("download/chunked/update.apk")) {
            byte[] file = Files.readAllBytes(new File(DIR, "update.apk").toPath());
            // download/chunked/ answers without Content-Length
            exchange.sendResponseHeaders(200, path.startsWith("download/chunked/") ? 0 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "people.json").toPath()), StandardCharsets.UTF_8));
        JSONObject answer;
        if (path.equals("userlogin") || path.equals("userloginJump")) {
            answer = login(data, decrypt(form.isEmpty() ? "" : form.values().iterator().next()));
        } else if (path.equals("ocr")) {
            answer = ocr(data, form.get("frontImg"));
        } else if (path.equals("authentication") || path.equals("injuryValidation")) {
            answer = qualification(data, decrypt(form.get("data")), path.equals("authentication") ? "1" : "4");
        } else if (path.equals("faceAuthentication")) {
            answer = face(data, decrypt(form.get("data")));
        } else if (path.equals("ecard")) {
            answer = ecardToken(data, decrypt(form.get("p")));
        } else {
            send(exchange, 404, "".getBytes());
            return;
        }
        send(exchange, 200, encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject login(JSONObject data, JSONObject request) throws Exception {
        JSONObject person = find(data, request.optString("account"), null);
        if (person == null || !person.getString("password").equals(request.optString("pwd"))) {
            return error("账号或密码错误！");
        }
        JSONObject user = new JSONObject();
        user.put("user_id", person.getString("userId"));
        user.put("user_account", person.getString("account"));
        user.put("user_name", person.getString("name"));
        user.put("token", person.getString("token"));
        user.put("sign_number", person.getString("signNumber"));
        user.put("last_login_date", person.getString("lastLoginDate"));
        return success("登录成功").put("user", user);
    }

    private static JSONObject ocr(JSONObject data, String frontImg) throws Exception {
        if (!isImage(frontImg)) {
            return new JSONObject().put("code", "fail").put("msg", "无法识别身份证！");
        }
        JSONObject holder = find(data, data.getString("ocrCardHolder"), null);
        return success("识别成功").put("data", new JSONObject()
                .put("account", holder.getString("account")).put("userName", holder.getString("name")));
    }

    private static JSONObject qualification(JSONObject data, JSONObject request, String scheme) throws Exception {
        JSONObject person = find(data, request.optString("account"), request.optString("userName"));
        if (person == null || !person.getJSONArray("schemes").toString().contains("\"" + scheme + "\"")) {
            return error("未查询到该人员的参保信息！");
        }
        if (person.getBoolean("authenticatedThisYear")) {
            return new JSONObject().put("code", "check").put("msg", "本年度已认证，是否再次认证？");
        }
        return success("可以认证");
    }

    private static JSONObject face(JSONObject data, JSONObject request) throws Exception {
        if (find(data, request.optString("account"), request.optString("userName")) == null) {
            return error("未查询到该人员信息！");
        }
        return isImage(request.optString("faceImg")) ? success("认证成功！") : error("人脸照片无法识别，请重新拍摄！");
    }

    private static JSONObject ecardToken(JSONObject data, JSONObject request) throws Exception {
        JSONObject person = find(data, request.optString("account"), request.optString("name"));
        if (!"getToken".equals(request.optString("cmd")) || person == null) {
            return error("未查询到该人员的电子社保卡！");
        }
        String token = "aab301=" + request.optString("aab301") + "&busiSeq=" + request.optString("busiSeq")
                + "&signNo=" + request.optString("signNo") + "&token=" + person.getString("token");
        return success("获取成功").put("token", token);
    }

    /** The person with this account, and this name where one is given. */
    private static JSONObject find(JSONObject data, String account, String name) throws Exception {
        JSONArray people = data.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.getString("account").equalsIgnoreCase(account) && (name == null || person.getString("name").equals(name))) {
                return person;
            }
        }
        return null;
    }

    private static boolean isImage(String base64) {
        try {
            return base64 != null && ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject success(String msg) throws Exception {
        return new JSONObject().put("code", "success").put("msg", msg);
    }

    private static JSONObject error(String msg) throws Exception {
        return new JSONObject().put("code", "error").put("msg", msg);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtil.getKey().getBytes(StandardCharsets.UTF_8), "AES"));
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8));
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESUtil.getKey().getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
