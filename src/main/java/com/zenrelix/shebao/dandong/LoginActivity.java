/*
 * A login screen that validates the account and password locally, then sends them encrypted to a
 * login service on a background task. onCreate wires the views and the click listener and reads
 * the app's version name. The login button calls validate, and only when it passes is a LoginTask
 * started. LoginTask blocks repeat taps while the request runs. It posts device fields plus the
 * credentials as one AES-encrypted form field and decrypts the reply. A "success" code stores the
 * user record under "user" in shared preferences and closes the screen; every other outcome shows
 * an alert.
 */
package com.zenrelix.shebao.dandong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private final String TAG = "LoginActivity.class";

    private TextView login_btn_tv, reg_link_tv, pwd_link_tv;
    private EditText account_et, login_pwd_et;
    private ProgressDialog progressDialog;
    /**
     * These three values go into every login JSON as they stand; version is replaced by the
     * package version name in onCreate and stays empty if that lookup fails.
     */
    private String imei = "1011", version = "", model = "3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        // FLAG_SECURE keeps the window's contents out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);//防截屏
        setContentView(R.layout.activity_login);

        this.initHeaderTool();
        // The dialog is created once here and reused by each LoginTask, which shows it before the
        // request and dismisses it afterwards.
        progressDialog = CommonViewUtil.getProgressDialog(this, null, null, true);

        this.account_et = (EditText) this.findViewById(R.id.account_et);
        this.login_pwd_et = (EditText) this.findViewById(R.id.login_pwd_et);
        //登录
        this.login_btn_tv = (TextView) this.findViewById(R.id.login_btn);
        this.login_btn_tv.setOnClickListener(myOnClickListener);
        //注册
        this.reg_link_tv = (TextView) this.findViewById(R.id.reg_link_tv);
        this.reg_link_tv.setOnClickListener(myOnClickListener);
        this.pwd_link_tv = (TextView) this.findViewById(R.id.pwd_link_tv);
        this.pwd_link_tv.setOnClickListener(myOnClickListener);

        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sets the header title and back icon; tapping the left area closes this screen.
     */
    private void initHeaderTool() {
        ((TextView) this.findViewById(R.id.header_title_tv)).setText(this.getString(R.string.login));
        ((ImageView) this.findViewById(R.id.header_left_image)).setImageResource(R.drawable.topbar_back_bt);
        RelativeLayout left_layout = (RelativeLayout) this.findViewById(R.id.left_layout);
        left_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
    }

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Dispatches on the clicked view's id; only the login button starts any work.
            switch (v.getId()) {
                case R.id.login_btn://登录
                    if (validate()) {
                        new LoginTask().execute();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rules are checked in a fixed order and the first failure picks the message, so at most one
     * alert appears; with both fields empty, only account_null is shown.
     */
    private boolean validate() {
        int resId;
        if ("".equals(this.account_et.getText().toString())) {
            resId = R.string.account_null;
        } else if (!Pattern.compile("(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)").matcher(this.account_et.getText().toString()).matches()) {
            resId = R.string.account_fail;
        } else if ("".equals(this.login_pwd_et.getText().toString())) {
            resId = R.string.login_pwd_null;
        } else if (!Pattern.compile("(^(?!\\d+$)(?![A-Za-z]+$)[a-zA-Z0-9]{6,16}$)").matcher(this.login_pwd_et.getText().toString()).matches()) {
            resId = R.string.login_pwd_fail;
        } else {
            return true;
        }
        CommonViewUtil.showAlertDialog(this, this.getString(resId));
        return false;
    }

    private class LoginTask extends AsyncTask<Void, Void, String> {
        private String account;
        private String pwd;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread. The field text is copied here so doInBackground reads no
            // views, and the button stays disabled until onPostExecute so a second login cannot
            // start meanwhile.
            CommonViewUtil.showProgressDialog(LoginActivity.this, progressDialog, true);
            account = account_et.getText().toString();
            pwd = login_pwd_et.getText().toString();
            login_btn_tv.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("imei", imei);
                json.put("version", version);
                json.put("model", model);
                // The account is upper-cased, so a trailing x becomes X, and spaces are stripped
                // from both values before sending.
                json.put("account", this.account.toUpperCase().replaceAll(" ", ""));
                json.put("pwd", this.pwd.replaceAll(" ", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String result = null;
            try {
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                // The whole JSON is encrypted with AESUtil under AESUtil.getKey() and sent as the
                // single form parameter "p".
                String encryptStr = AESUtil.encrypt(json.toString(), AESUtil.getKey());
                values.add(new BasicNameValuePair("p", encryptStr));
                // charset is null, so RequestClient falls back to utf-8; any exception leaves
                // result null, which onPostExecute reports as service_fail.
                result = new RequestClient().requestHttpPost("http://rsj.dandong.gov.cn:9000/appservlet/userlogin", values, null);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed and the button re-enabled before any branch, so every
            // outcome restores the screen.
            CommonViewUtil.dismissProgressDialog(progressDialog);
            login_btn_tv.setEnabled(true);
            if (result == null || result.isEmpty()) {
                CommonViewUtil.showAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.service_fail));
                return;
            }
            try {
                // The reply is encrypted; after decryption an empty value or the literal text
                // "null" is also treated as a service failure.
                result = AESUtil.decrypt(result, AESUtil.getKey());
                if (result == null || "null".equals(result) || result.isEmpty()) {
                    CommonViewUtil.showAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.service_fail));
                    return;
                }

                JSONObject json = new JSONObject(result);
                if (json.has("code")) {
                    if ("success".equals(json.getString("code"))) {
                        // The decrypted reply is encrypted again and stored under "user", the key
                        // RequestPlugin later decrypts to read user fields. commit writes
                        // synchronously before the screen finishes.
                        getSharedPreferences(CommonUtil.SHARED_KEY, MODE_PRIVATE).edit().putString("user", AESUtil.encrypt(result, AESUtil.getKey())).commit();
                        finish();
                        return;
                    } else if ("error".equals(json.getString("code"))) {
                        // An "error" reply shows the server's own msg when one is present.
                        String text = json.has("msg") ? json.getString("msg") : LoginActivity.this.getString(R.string.service_fail);
                        CommonViewUtil.showAlertDialog(LoginActivity.this, text);
                        return;
                    }
                }
                // Reached when code is missing or is neither "success" nor "error".
                CommonViewUtil.showAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.service_fail));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when decrypting, parsing or storing threw.
            CommonViewUtil.showAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.service_fail));
        }
    }
}
