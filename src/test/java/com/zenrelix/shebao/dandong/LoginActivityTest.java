/*
 * Checks LoginActivity against the local server. A valid login stores the user and closes the
 * screen, and a wrong password shows the server's message. Local rules reject bad accounts and
 * passwords before any request is sent. login fills both fields and presses the button. Results
 * are read from the activity's finishing state, its alerts and its shared preferences.
 */
package com.zenrelix.shebao.dandong;

import static com.zenrelix.shebao.dandong.TestSupport.await;
import static com.zenrelix.shebao.dandong.TestSupport.awaitAlert;
import static com.zenrelix.shebao.dandong.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(String account, String pwd) {
        ((EditText) activity.findViewById(R.id.account_et)).setText(account);
        ((EditText) activity.findViewById(R.id.login_pwd_et)).setText(pwd);
        activity.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginKeepsTheUserAndCloses() throws Exception {
        String printed = printed(() -> {
            login("210602195003150012", "abc12345");
            await(activity::isFinishing);
            return null;
        });
        // Neither the account nor the token may appear in console output during login.
        assertFalse(printed, printed.contains("210602195003150012") || printed.contains("tk1001"));
        String stored = activity.getSharedPreferences(CommonUtil.SHARED_KEY, Context.MODE_PRIVATE).getString("user", null);
        // The user is stored AES-encrypted with the shared key under "user", and decrypts to JSON
        // whose "user" object holds the account.
        JSONObject user = new JSONObject(AESUtil.decrypt(stored, AESUtil.getKey())).getJSONObject("user");
        assertEquals("210602195003150012", user.getString("user_account"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        login("210602195003150012", "abc99999");
        assertEquals("账号或密码错误！", awaitAlert(null));
    }

    @Test
    public void accountAndPasswordRules() throws Exception {
        // Each row holds an account, a password and the expected alert text. The rows cover an
        // empty account, a 17-digit number and a number with an invalid month. A 15-digit number
        // is accepted, so its empty password is what gets reported. The last three rows have
        // passwords that are all digits, all letters, or only five characters long.
        String[][] cases = {
                {"", "abc12345", activity.getString(R.string.account_null)},
                {"21060219500315001", "abc12345", activity.getString(R.string.account_fail)},
                {"210602195013150012", "abc12345", activity.getString(R.string.account_fail)},
                {"210602500315001", "", activity.getString(R.string.login_pwd_null)},
                {"21060219620715002X", "12345678", activity.getString(R.string.login_pwd_fail)},
                {"21060219620715002X", "abcdefgh", activity.getString(R.string.login_pwd_fail)},
                {"21060219620715002X", "ab123", activity.getString(R.string.login_pwd_fail)}};
        for (String[] c : cases) {
            // Reset before each row so that the latest dialog belongs to that row.
            ShadowAlertDialog.reset();
            login(c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No rejected input may close the screen.
        assertFalse(activity.isFinishing());
    }
}
