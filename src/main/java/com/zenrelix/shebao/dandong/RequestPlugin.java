/*
 * Native methods called from a hybrid web view. Each reads its arguments from a JSONArray whose
 * first entry is the JavaScript callback id and answers through JSUtil.execCallback. checkRuntime
 * answers at once whether root or an emulator was detected. The two request methods start
 * AsyncTasks on the shared thread pool. The POST task looks up the client IP and city and fills
 * user placeholders from the record LoginActivity stores under "user". It sends the parameters as
 * one encrypted field, decrypts the reply and, for login URLs, stores the user and returns a
 * masked summary. Both tasks end in handleResult, which turns sentinel replies into error
 * callbacks.
 */
package com.zenrelix.shebao.dandong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lahm.library.EasyProtectorLib;
import com.lahm.library.EmulatorCheckCallback;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 功能：模块调用请求开发样例
 * <p/>
 */
public class RequestPlugin extends StandardFeature {

    private final String TAG = "RequestPlugin.class";

    /**
     * The callback value is the string "true" if either check fires, else "false"; the emulator
     * callback's detail is ignored.
     */
    public void checkRuntime(IWebview pWebview, JSONArray array) {
        String callbackId = array.optString(0);
        // 检测设备是否root
        boolean isRoot = EasyProtectorLib.checkIsRoot();
        // 检测设备是否模拟器
        EmulatorCheckCallback emulatorCheckCallback = new EmulatorCheckCallback() {
            @Override
            public void findEmulator(String emulator) {
            }
        };
        boolean isEmulator = EasyProtectorLib.checkIsRunningInEmulator(this.getDPluginContext(), emulatorCheckCallback);
        JSUtil.execCallback(pWebview, callbackId, String.valueOf(isRoot || isEmulator), JSUtil.OK, false);
    }

    /**
     * Expects [callbackId, url, formKey, paramJson, isJson]; a missing string entry reads as ""
     * and a missing flag as false.
     */
    public void requestFunction(IWebview pWebview, JSONArray array) {
        String callBackID = array.optString(0);
        String url = array.optString(1);
        String key = array.optString(2);
        String value = array.optString(3);
        boolean isJson = array.optBoolean(4);

        try {
            // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
            // AsyncTask's default serial executor.
            new LoadDataTask(pWebview, callBackID, isJson).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects [callbackId, url, isJson].
     */
    public void requestGetMethod(IWebview pWebview, JSONArray array) {
        String callBackID = array.optString(0);
        String url = array.optString(1);
        boolean isJson = array.optBoolean(2);

        try {
            new LoadDataGetTask(pWebview, callBackID, isJson).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步加载数据
     */
    private class LoadDataTask extends AsyncTask<String, Void, String> {
        private IWebview pWebview;
        private String callBackID;
        private boolean isJson;

        public LoadDataTask(IWebview pWebview, String callBackID, boolean isJson) {
            this.pWebview = pWebview;
            this.callBackID = callBackID;
            this.isJson = isJson;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... param) {
            // result stays null on any failure, and handleResult reports null as a server error.
            String result = null;
            String clientIp = null, cid = null, cname = null;
            try {
                RequestClient client = new RequestClient();
                String cityString = client.requestHttpGet(CommonUtil.IP_URL,
                        "utf-8");
                System.out.println(TAG + cityString);
                // Drops any text before the first '{' so the body parses as a JSON object; if
                // there is no '{', substring throws and the RuntimeException catch leaves ip, cid
                // and cname null.
                cityString = cityString.substring(cityString.indexOf("{"), cityString.length());
                JSONObject json = new JSONObject(cityString);
                //IP
                clientIp = json.has("cip") ? json.getString("cip") : null;
                //城市代码
                cid = json.has("cid") ? json.getString("cid") : null;
                if (cid != null) {
                    System.out.println(TAG + cid);
                }
                //城市名称
                cname = json.has("cname") ? json.getString("cname") : null;
                if (cname != null) {
                    System.out.println(TAG + cname);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }
            // When the lookup gave no IP, IPAddressUtil supplies one; if that throws, the task
            // ends with a null result.
            if (clientIp == null) {
                try {
                    clientIp = IPAddressUtil.getIPAddress(pWebview.getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
            try {
                String params = param[2];
                SharedPreferences sp = mApplicationContext.getSharedPreferences(CommonUtil.SHARED_KEY, Context.MODE_PRIVATE);
                String user = sp.getString("user", null);
                // Placeholders are swapped by plain text replacement before parsing, e.g.
                // {"a":"account_k_v"} gets the stored user_account; when no user is stored they
                // stay as literal text.
                if (null != user) { //判断是否已登录
                    String userjson = AESUtil.decrypt(user, AESUtil.getKey());
                    JSONObject js = new JSONObject(userjson);
                    JSONObject jsUser = js.getJSONObject("user");
                    params = params.replace("account_k_v", jsUser.getString("user_account"))
                            .replace("username_k_v", jsUser.getString("user_name"))
                            .replace("userid_k_v", jsUser.getString("user_id"));
                }

                JSONObject json = new JSONObject(params);
                // ip is always added. cid and cname are added only for URLs containing
                // "userlogin", which also matches "userloginJump".
                json.put("ip", clientIp);
                if (param[0] != null && param[0].contains("userlogin")) {
                    json.put("cid", cid);
                    json.put("cname", cname);
                }
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                String encryptStr = AESUtil.encrypt(json.toString(), AESUtil.getKey());
                // The form field's name comes from the caller (param[1]); its value is the
                // encrypted JSON.
                values.add(new BasicNameValuePair(param[1], encryptStr));
                RequestClient client = new RequestClient();
                String requestRs = client.requestHttpPost(param[0], values, "utf-8");
                result = AESUtil.decrypt(requestRs, AESUtil.getKey());
                if (param[0] != null && (param[0].contains("userlogin") || param[0].contains("userloginJump"))) {
                    json = new JSONObject(result);
                    if ("success".equals(json.getString("code"))) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("user", requestRs);
                        edit.commit();//数据一定要提交，否则没有数据保存
                    }
                    // Throws JSONException when the reply has no "user" object; the catch then
                    // returns result, which at that point holds the decrypted server reply rather
                    // than null.
                    JSONObject jsonUser = json.getJSONObject("user");
                    JSONObject rsJson = new JSONObject();
                    if (param[0].contains("userlogin")) {
                        rsJson.put("cmd", "userlogin");
                    }
                    // A "userloginJump" URL also matched the "userlogin" check above, so this
                    // overwrites cmd with userloginJump.
                    if (param[0].contains("userloginJump")) {
                        rsJson.put("cmd", "userloginJump");
                    }
                    rsJson.put("code", json.getString("code"));
                    rsJson.put("msg", json.getString("msg"));
                    rsJson.put("token", jsonUser.has("token") ? jsonUser.getString("token") : "");
                    rsJson.put("sign_number", jsonUser.has("sign_number") ? jsonUser.getString("sign_number") : "");
                    rsJson.put("last_login_date", jsonUser.getString("last_login_date"));
                    if (jsonUser.has("user_account") && jsonUser.getString("user_account") != null) {
                        //账号保留前10位和后2位，中间变成星号
                        String useraccount = jsonUser.getString("user_account");
                        // Keeps the first 10 and last 2 word characters and puts six stars between
                        // them, e.g. "11010119900101123X" becomes "1101011990******3X"; shorter
                        // values are left unchanged.
                        useraccount = useraccount.replaceAll("(\\w{10})\\w*(\\w{2})", "$1******$2");
                        rsJson.put("account_mask", useraccount);
                    }
                    if (jsonUser.has("user_name") && jsonUser.getString("user_name") != null) {
                        //姓名
                        String userNamemask = jsonUser.getString("user_name");
                        char[] nameChar = userNamemask.toCharArray();
                        // Stars every character but the last, so "ABC" becomes "**C"; a
                        // one-character name is unchanged.
                        for (int k = 0; k < nameChar.length; k++) {
                            if (k != nameChar.length - 1) {
                                nameChar[k] = '*';
                            }
                        }
                        userNamemask = String.valueOf(nameChar);
                        System.out.println("-----------------------------userNamemask ======= " + userNamemask);
                        rsJson.put("user_name_mask", userNamemask);
                    }
                    // For login URLs the page receives this summary instead of the raw reply.
                    result = rsJson.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(pWebview, callBackID, isJson, result);
        }
    }

    /**
     * 异步加载数据
     */
    private class LoadDataGetTask extends AsyncTask<String, Void, String> {
        private IWebview pWebview;
        private String callBackID;
        private boolean isJson;

        public LoadDataGetTask(IWebview pWebview, String callBackID, boolean isJson) {
            this.pWebview = pWebview;
            this.callBackID = callBackID;
            this.isJson = isJson;
        }

        @Override
        protected String doInBackground(String... param) {
            String result = null;
            try {
                RequestClient client = new RequestClient();
                // An IOException leaves result null, which handleResult turns into an error
                // callback.
                result = client.requestHttpGet(param[0], "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("=========", result == null ? "result = null" : result);
            handleResult(pWebview, callBackID, isJson, result);
        }
    }

    /**
     * get和post请求结果处理
     */
    private void handleResult(IWebview pWebview, String callBackID, boolean isJson, String result) {
        // Order matters: "{}" and "0" are checked as exact strings before the null and empty
        // check; each of the three sentinel cases sends an ERROR callback with a fixed message.
        String msg = null;
        if ("{}".equals(result)) {
            msg = "未查询到数据信息！";
        } else if ("0".equals(result)) {
            msg = "服务器繁忙，请稍后重试！";
        } else if (result == null || "null".equals(result) || "".equals(result)) {
            msg = "服务器返回错误！";
        } else {
            try {
                if (isJson) {
                    JSUtil.execCallback(pWebview, callBackID, new JSONObject(result), JSUtil.OK, false);
                } else {
                    //兼容解析字符串中含有 \ 导致数据丢失问题，将它换成 \\ 使其转义就不会丟失数据，但是最好还是不要让其出现，这样会影响美观
                    result = result.replace("\\", "\\\\");
                    JSUtil.execCallback(pWebview, callBackID, result, JSUtil.OK, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // With isJson set, a reply that is not a JSON object, such as an array or plain
                // text, ends here as an ERROR callback.
                JSUtil.execCallback(pWebview, callBackID, "数据解析失败", JSUtil.ERROR, false);
            }
        }
        // msg is set only in the three sentinel branches, so a successful callback is never
        // followed by an error callback.
        if (msg != null) {
            JSUtil.execCallback(pWebview, callBackID, msg, JSUtil.ERROR, false);
        }
    }

}
