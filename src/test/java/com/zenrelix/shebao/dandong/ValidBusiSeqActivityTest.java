package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static com.zenrelix.shebao.dandong.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.internal.sdk.SDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-card password check, and the token request it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ValidBusiSeqActivityTest {
    private final Intent extras = new Intent().putExtra("aab301", "210600").putExtra("signNo", "SN1001")
            .putExtra("busiSeq", "B20261217").putExtra("pageId", "ecard_valid");

    @Before
    public void setUp() throws Exception {
        // start() creates the server only once per JVM, so calling it before every test is
        // harmless.
        TestSupport.startServer();
    }

    private void storeUser(String account, String name) throws Exception {
        // commit() writes synchronously, so an activity built right after already sees the
        // encrypted user.
        String user = "{\"code\":\"success\",\"user\":{\"user_account\":\"" + account + "\",\"user_name\":\"" + name + "\"}}";
        RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtil.SHARED_KEY, Context.MODE_PRIVATE).edit()
                .putString("user", AESUtil.encrypt(user, AESUtil.getKey())).commit();
    }

    @Test
    public void passwordCheckResultReachesThePage() throws Exception {
        storeUser("210602195003150012", "张三");
        // openPage adds the page to the runtime's web view list; its evaluated list collects every
        // script the app sends.
        SDK.Page page = SDK.openPage(Robolectric.buildActivity(Activity.class).setup().get(), "file:///www/ecard_valid.html");
        String printed = printed(() -> {
            ValidBusiSeqActivity activity = Robolectric.buildActivity(ValidBusiSeqActivity.class, extras).setup().get();
            await(activity::isFinishing);
            return null;
        });
        // Page.evalJS also prints each script, so this check covers the text sent to the page, not
        // just the logs.
        assertFalse(printed, printed.contains("210602195003150012") || printed.contains("张三"));
        String js = page.evaluated.get(0);
        assertTrue(js, js.startsWith("getEsscResult({"));
        assertTrue(js, js.contains("\"busiSeq\":\"B20261217\"") && js.contains("\"token\":\"tk1001\""));
    }

    @Test
    public void tokenFailuresAreReported() throws Exception {
        // A one-element array lets the anonymous callback hand its result out; it stays null until
        // a callback fires.
        final String[] failed = new String[1];
        SignUtil.CallBackNet callBack = new SignUtil.CallBackNet() {
            @Override
            public void onSuccess(String result) {
                failed[0] = "success";
            }

            @Override
            public void onFail(String msg) {
                failed[0] = msg;
            }
        };
        SignUtil.sign("210602195003150012", "李四", "210600", "B1", "S1", "1", "ok.html", callBack);
        await(() -> failed[0] != null);
        assertEquals("未查询到该人员的电子社保卡！", failed[0]);

        // no stored user: no token, and the screen says so
        ValidBusiSeqActivity activity = Robolectric.buildActivity(ValidBusiSeqActivity.class, extras).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.init_ecard_error), ShadowToast.getTextOfLatestToast());
    }
}
