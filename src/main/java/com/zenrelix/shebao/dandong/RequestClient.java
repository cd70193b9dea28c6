/*
 * Wraps Apache HttpClient to send one blocking GET or form-encoded POST per call and return the
 * response body as a string. Each call builds its own DefaultHttpClient and shuts its connection
 * manager down after reading the body, so calls share no state. Callers here run it from
 * AsyncTask.doInBackground. A POST with null params is sent as a GET instead. Network exceptions
 * propagate to the caller.
 */
package com.zenrelix.shebao.dandong;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 功能：客户端Http请求类
 */
public class RequestClient {
    private final String TAG = "RequestClient.class";

    /**
     * 普通get请求封装
     *
     * @param uri     请求的uri地址
     * @param charset 编码格式
     * @throws IOException
     */
    public String requestHttpGet(String uri, String charset) throws IOException {
        Log.e(TAG, "url = " + uri);
        // 定义HttpClient
        HttpClient client = new DefaultHttpClient();
        // 实例化HTTP方法
        HttpGet request = new HttpGet(uri);
        // A null or empty charset becomes utf-8; it is used both in the Content-Type header and
        // for decoding the body.
        if (charset == null || "".equals(charset)) {
            charset = "utf-8";
        }
        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        HttpResponse response = client.execute(request);
        // EntityUtils uses the charset from the response's Content-Type when there is one and the
        // given charset otherwise; the body must be read before shutdown closes the connection.
        String responseString = EntityUtils.toString(response.getEntity(), charset);
        client.getConnectionManager().shutdown();
        Log.e(TAG, "result = " + responseString);
        return responseString;
    }

    /**
     * 普通post请求封装
     *
     * @param uri     请求的uri地址
     * @param params  请求的参数
     * @param charset 编码格式
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String requestHttpPost(String uri, List<NameValuePair> params, String charset) throws ClientProtocolException, IOException {
        Log.e(TAG, "url = " + uri);
        String responseString = null;
        // Only non-null params produce a POST; otherwise the call is handed to requestHttpGet,
        // where a still-null charset is defaulted there.
        if (params != null) {
            for (NameValuePair p : params) {
                System.out.println(p.getName() + " = " + p.getValue());
            }
            if (charset == null || "".equals(charset)) {
                charset = "utf-8";
            } else {
                Log.e("requestHttpPost ", charset);
            }
            // 实例化HTTP方法
            HttpPost request = new HttpPost(uri);
            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            // The pairs are URL-encoded in charset as key=value joined by '&'; for example ("p",
            // "a+b") is sent as p=a%2Bb.
            request.setEntity(new UrlEncodedFormEntity(params, charset));

            // 定义HttpClient
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            responseString = EntityUtils.toString(response.getEntity(), charset);
            client.getConnectionManager().shutdown();

            Log.e(TAG, "result = " + responseString);
        } else {
            return requestHttpGet(uri, charset);
        }
        return responseString;
    }
}
