/*
 * Runs a password validation for the signed-in user and sends the outcome back to a web page.
 * onCreate reads the region and signing ids and a page id from the intent extras. It loads the
 * stored user's account and name from encrypted shared preferences and asks SignUtil for a token.
 * With the token it opens EsscSDK at Biap's password-validation address. The SDK answers through
 * onESSCResult, which passes the result to the matching web views, closes the SDK and finishes. A
 * token failure only shows a toast and leaves the activity open.
 */
package com.zenrelix.shebao.dandong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import essclib.pingan.ai.request.biap.Biap;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ValidBusiSeqActivity extends Activity implements ESSCCallBack {

    /**
     * Filled in onCreate; account and userName stay null when the stored user is absent or
     * unreadable.
     */
    private String account = null;
    private String userName = null;
    private String aab301 = null;
    private String signNo = null;
    private String busiSeq = null;
    private String pageId = null;

    /**
     * 将认证结果下发给地址包含 pageId + ".html" 的前端页面，
     * 调用页面的 getEsscResult 方法，随后关闭 SDK 并结束当前页面.
     */
    private void distributeEsscResult(String result) {

        ArrayList<IWebview> iWebviews = SDK.obtainAllIWebview(SDK.obtainCurrentRunnbingAppId());

        for (int i = 0; i < iWebviews.size(); i++) {

            // This is a substring match, so pageId "pay" also matches a page at "prepay.html".
            // Every match receives the result.
            if (iWebviews.get(i).getOriginalUrl().contains(this.pageId + ".html")) {

                // The result is first turned into a JavaScript literal so it can be placed inside
                // the call.
                iWebviews.get(i).evalJS("getEsscResult(" + toScriptArgument(result) + ")");

            }

        }

        EsscSDK.getInstance().closeSDK();

        finish();

    }

    /**
     * JSON objects, arrays and booleans pass through re-serialized, and numbers are normalized.
     * Everything else is quoted with escaping: "{\"a\":1}" gives {"a":1} and "42" gives 42, while
     * "ok" and "null" become the strings "ok" and "null". Null input gives the bare literal null.
     */
    private static String toScriptArgument(String result) {
        if (result == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(result).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
                return value.toString();
            }
            if (value instanceof Number) {
                return JSONObject.numberToString((Number) value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONObject.quote(result);
    }

    private void initHeaderTool(){
        ((TextView)findViewById(R.id.header_title_tv)).setText(getString(R.string.valid_essc_title));
        ImageView left = (ImageView) findViewById(R.id.header_left_image);
        left.setImageResource(R.drawable.topbar_back_bt);
        ((RelativeLayout) findViewById(R.id.left_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValidBusiSeqActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, which is the point Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        System.loadLibrary("nllvm1654502881");
        EsscSDK.init(getApplication(), "https://ssc.mohrss.gov.cn");
        setContentView(R.layout.activity_valid_busi_seq);
        initHeaderTool();

        // Missing extras leave these fields null, and SignUtil sends them as empty strings.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            this.aab301 = bundle.getString("aab301");
            this.signNo = bundle.getString("signNo");
            this.busiSeq = bundle.getString("busiSeq");
            this.pageId = bundle.getString("pageId");
        }
        try {
            SharedPreferences preferences = getSharedPreferences(CommonUtil.SHARED_KEY, Context.MODE_PRIVATE);
            String usrStr = preferences.getString("user", null);
            if(usrStr != null) {
                // The stored value must decrypt with the shared AESUtil key into
                // {"user":{"user_account":..,"user_name":..}}. Any failure is only printed, and
                // the sign call still runs.
                String decrypt = AESUtil.decrypt(usrStr, AESUtil.getKey());
                JSONObject jsonObject = new JSONObject(decrypt);
                JSONObject user = jsonObject.getJSONObject("user");
                this.account = user.getString("user_account");
                this.userName = user.getString("user_name");
            }
        }catch (JSONException jsonE){
            jsonE.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String returnUrl = "success_page.html";
        // Validation always sends isIndep "1" and the fixed return page.
        SignUtil.sign(this.account, this.userName, this.aab301, this.busiSeq, this.signNo,
                "1", returnUrl, new SignUtil.CallBackNet() {
            @Override
            public void onSuccess(String result) {
                // The token is appended verbatim after "?", so it must already form the query
                // string.
                EsscSDK.getInstance().startSdk(ValidBusiSeqActivity.this,
                        Biap.getInstance().getPwdValidate() + "?" + result, ValidBusiSeqActivity.this);
            }

            @Override
            public void onFail(String msg) {
                // The server's message is discarded, and a fixed localized error is shown instead.
                Toast.makeText(ValidBusiSeqActivity.this, getString(R.string.init_ecard_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the user's identity when the activity goes away.
        this.account = null;
        this.userName = null;
    }

    /**
     * 密码认证结果回调
     */
    @Override
    public void onESSCResult(String result) {
        // Runs on the SDK's callback and ends this activity once the result is delivered.
        distributeEsscResult(result);
    }
}
