/*
 * Builds a "getToken" request from a user's account and signing details and exchanges it with the
 * e-card server for a token. sign only starts a SignTask. Its doInBackground encrypts the JSON
 * with AESUtil, posts it as form field "p" and decrypts the reply off the UI thread. onPostExecute
 * then reads code, msg and token on the UI thread and reports exactly one outcome to the
 * CallBackNet, if one was given. Any exception in the background step collapses into a generic
 * failure.
 */
package com.zenrelix.shebao.dandong;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUtil {
    /**
     * Both methods run on the UI thread from onPostExecute; a task calls one of them once, or
     * neither when the callback is null.
     */
    public interface CallBackNet{
        void onSuccess(String result);
        void onFail(String msg);
    }

    public final static String TAG = "SignUtil.class";

    /**
     * 签约：异步获取令牌，结果通过 callBackNet 回调
     * @param callBackNet 结果回调
     * @param returnUrl 操作成功的页面
     */
    public static void sign(String account, String name, String aab301, String busiSeq, String signNo,
                            String isIndep, String returnUrl, CallBackNet callBackNet ){
        // Each call builds a fresh task, since an AsyncTask instance can be executed only once.
        new SignTask(account , name , aab301 , busiSeq , signNo, isIndep , returnUrl,callBackNet).execute();
    }

    private static class SignTask extends AsyncTask<Void, Void, String>{

        private CallBackNet callBackNet;
        private String account;

        private String name;
        private String aab301Str;
        private String signSeqStr;
        private String signNoStr;

        private String returnUrl;
        private String isIndep;

        private SignTask(String account, String name, String aab301, String busiSeq, String signNo,
                         String isIndep, String returnUrl, CallBackNet callBackNet) {
            this.callBackNet = callBackNet;
            this.account = account;

            this.name = name;
            // Null optional fields become "" so the request still carries every key. org.json's
            // put with a null value removes the key instead of storing it.
            this.aab301Str = aab301 == null ? "" : aab301;
            this.signSeqStr = busiSeq == null ? "" : busiSeq;
            this.signNoStr = signNo == null ? ""  : signNo;

            this.returnUrl = returnUrl == null ? "" : returnUrl;
            this.isIndep = isIndep == null ? "" : isIndep;
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> params = new ArrayList<>();
            String response = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "getToken");

                // A null account throws NullPointerException here; the catch below turns it into a
                // null response and then the generic server-error failure.
                jsonObject.put("account", account.toUpperCase());
                jsonObject.put("name", name);
                jsonObject.put("aab301", aab301Str);
                jsonObject.put("busiSeq", signSeqStr);
                jsonObject.put("signNo", signNoStr);

                jsonObject.put("returnUrl", returnUrl);
                jsonObject.put("isIndep", isIndep);
                jsonObject.put("token", "");
                jsonObject.put("imei", "11111111111");
                jsonObject.put("model", "3");
                jsonObject.put("version", "1.0.0");
                // The request and the reply use the same AESUtil key.
                String encrypt = AESUtil.encrypt(jsonObject.toString(), AESUtil.getKey());
                params.add(new BasicNameValuePair("p", encrypt));
                response = new RequestClient().requestHttpPost("http://ecard-server.example:9000/appservlet/ecard", params, "utf-8");
                System.out.println(TAG + response);
                // If the post throws, response stays null. If only decryption throws, the
                // undecrypted reply is returned and later fails JSON parsing as a data-parse
                // error.
                response = AESUtil.decrypt(response, AESUtil.getKey());
            }catch (Exception e){
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Null or empty covers both transport failures and empty replies.
            if(s == null || s.isEmpty()){
                if(this.callBackNet != null){
                    this.callBackNet.onFail("服务器返回错误！");
                }
                return;
            }

            try {
                // 返回字段: code, msg, token
                JSONObject result = new JSONObject(s);
                // Only the exact code "success" counts as success; a missing code, msg or token
                // throws JSONException and is reported as a parse failure.
                boolean isSuccess = "success".equals( result.getString("code"));
                if(isSuccess ){
                    if(this.callBackNet != null){
                        this.callBackNet.onSuccess(result.getString("token"));
                    }
                }else{
                    if(this.callBackNet != null){
                        this.callBackNet.onFail(result.getString("msg"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(this.callBackNet != null){
                    this.callBackNet.onFail("数据解析异常！");
                }
            }
        }
    }
}
