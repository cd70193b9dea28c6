/*
 * Calls RequestPlugin's page-facing methods the way the hybrid runtime does. setUp loads the
 * feature by name and opens a page. call invokes a method by reflection with the page and a
 * JSONArray whose first element is the callback id. callback waits until a script containing that
 * quoted id has run on the page and returns that script. Answers are checked as text, status 1
 * with the result or status 2 with an error message.
 */
package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static com.zenrelix.shebao.dandong.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** The page's calls into the plug-in, loaded as the runtime loads it. */
@RunWith(RobolectricTestRunner.class)
public class RequestPluginTest {
    private Object plugin;
    private SDK.Page page;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        plugin = SDK.loadFeature(RuntimeEnvironment.getApplication(), "RequestPlugin");
        page = SDK.openPage(Robolectric.buildActivity(Activity.class).setup().get(), "file:///www/index.html");
    }

    private void call(String method, Object... args) throws Exception {
        Method m = plugin.getClass().getMethod(method, IWebview.class, JSONArray.class);
        m.invoke(plugin, page, new JSONArray(Arrays.asList(args)));
    }

    /** Waits for the page's callback and gives it. */
    private String callback(String id) throws Exception {
        // Quoting the id keeps it from matching a longer id that contains it.
        await(() -> page.evaluated.stream().anyMatch(js -> js.contains("\"" + id + "\"")));
        return page.evaluated.stream().filter(js -> js.contains("\"" + id + "\"")).findFirst().get();
    }

    @Test
    public void checkRuntimeAnswersWhetherRootedOrEmulated() throws Exception {
        call("checkRuntime", "real");
        // On a plain Robolectric build the answer is status 1 with "false", meaning neither rooted
        // nor emulated.
        assertTrue(callback("real").contains("status:1, message:\"false\""));

        // A generic emulator fingerprint turns the answer to "true".
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        call("checkRuntime", "emulator");
        assertTrue(callback("emulator").contains("message:\"true\""));
    }

    @Test
    public void webLoginStoresUserAndAnswersMaskedThenFillsLaterRequests() throws Exception {
        String[] answers = new String[1];
        String printed = printed(() -> {
            call("requestFunction", "login", CommonUtil.SERVER_URL + "userlogin", "p",
                    "{\"account\":\"210602195003150012\",\"pwd\":\"abc12345\"}", true);
            return answers[0] = callback("login");
        });
        String answer = answers[0];
        // the account, the name and the token are not written out in plain text
        assertFalse(printed, printed.contains("210602195003150012") || printed.contains("张三"));
        // The token must not reach the Android log either.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("tk1001")));
        // Of an 18-character account, the first ten and last two characters are kept and the six
        // between become stars. A two-character name keeps only its last character.
        assertTrue(answer, answer.contains("\"account_mask\":\"2106021950******12\""));
        assertTrue(answer.contains("\"user_name_mask\":\"*三\""));
        assertTrue(answer.contains("\"cmd\":\"userlogin\""));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtil.SHARED_KEY, Context.MODE_PRIVATE).getString("user", null);
        // The stored user, decrypted with the shared key, carries the user_id from the login
        // reply.
        assertEquals("1001", new JSONObject(AESUtil.decrypt(stored, AESUtil.getKey())).getJSONObject("user").getString("user_id"));

        // account_k_v and username_k_v are filled from the stored user
        call("requestFunction", "auth", CommonUtil.SERVER_URL + "authentication", "data",
                "{\"account\":\"account_k_v\",\"userName\":\"username_k_v\",\"cardType\":\"0200\"}", true);
        // Only succeeds if the placeholders were replaced, since the server sees the real account
        // and name.
        assertTrue(callback("auth").contains("\"code\":\"success\""));
    }

    @Test
    public void requestErrorsReachThePage() throws Exception {
        call("requestFunction", "badpwd", CommonUtil.SERVER_URL + "userlogin", "p",
                "{\"account\":\"210602195003150012\",\"pwd\":\"wrong123\"}", true);
        // A rejected login still reaches the page, as code "error" inside a status 1 answer.
        assertTrue(callback("badpwd").contains("\"code\":\"error\""));

        call("requestFunction", "down", "http://unknown-host.example:9000/appservlet/x", "p", "{}", true);
        // An unreachable host gives status 2 with the server-error message rather than an
        // exception.
        assertTrue(callback("down").contains("status:2, message:\"服务器返回错误！\""));
    }

    @Test
    public void locationServiceErrorPageFallsBackToTheLocalAddress() throws Exception {
        // A server on local port 80 answers every path with a 502 HTML page. Login must still
        // succeed, falling back to the local address.
        HttpServer location = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        location.createContext("/", exchange -> {
            byte[] body = "<html>502 Bad Gateway</html>".getBytes("utf-8");
            exchange.sendResponseHeaders(502, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        location.start();
        try {
            call("requestFunction", "login", CommonUtil.SERVER_URL + "userlogin", "p",
                    "{\"account\":\"210602195003150012\",\"pwd\":\"abc12345\"}", true);
            assertTrue(callback("login").contains("\"code\":\"success\""));
        } finally {
            // Stopped in finally so that port 80 is free again even when the assertion fails.
            location.stop(0);
        }
    }

    @Test
    public void getAnswersAsString() throws Exception {
        call("requestGetMethod", "get", CommonUtil.SERVER_URL + "download/update.apk", false);
        // With false as the last argument, the raw body comes back as a quoted string.
        assertTrue(callback("get").contains("status:1, message:\"Stand-in update package"));
    }

    @Test
    public void getAnswersJsonOrTheErrorMessages() throws Exception {
        // The handler echoes the decoded query as the body, so each row sets exactly what the
        // plugin receives. An empty body is sent with length -1, meaning no content.
        StubServer.start().createContext("/test/", exchange -> {
            byte[] body = exchange.getRequestURI().getQuery().getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Each row pairs a body with the expected answer. A JSON object is passed straight
        // through. An empty object, the text 0, an empty body and unparsable text each get their
        // own status 2 message.
        String[][] cases = {
                {"{\"a\":1}", "status:1, message:{\"a\":1}"},
                {"{}", "status:2, message:\"未查询到数据信息！\""},
                {"0", "status:2, message:\"服务器繁忙，请稍后重试！\""},
                {"", "status:2, message:\"服务器返回错误！\""},
                {"oops", "status:2, message:\"数据解析失败\""}};
        for (int i = 0; i < cases.length; i++) {
            // true as the last argument asks for a JSON answer, unlike the string answer in
            // getAnswersAsString.
            call("requestGetMethod", "g" + i, "http://localhost:9000/test/?" + URLEncoder.encode(cases[i][0], "utf-8"), true);
            assertTrue(cases[i][0], callback("g" + i).contains(cases[i][1]));
        }
    }
}
