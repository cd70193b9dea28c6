/*
 * Shows the person's name and account given by the caller, opens the camera for a face photo, and
 * sends that photo to the server to be checked. onCreate copies four extras into fields, and both
 * the header title and the background request read them. The camera thumbnail is JPEG-encoded at
 * quality 90, Base64-encoded and handed to FaceAuthenticationTask. On a worker thread the task
 * encrypts a JSON request with AESUtil, posts it and decrypts the reply. It then shows the reply's
 * msg, or a generic failure text, in an alert.
 */
package com.zenrelix.shebao.dandong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cloudwalk.libproject.util.Base64Util;
import cn.cloudwalk.libproject.util.ImgUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 资格认证：人脸拍照认证
 */
public class AuthenticationActivity extends Activity {
    /**
     * Prefix for the raw reply printed in onPostExecute.
     */
    private final String TAG = "AuthenticationActivity.class";

    /**
     * Ties the camera result in onActivityResult back to the face button.
     */
    private static final int REQ_FACE = 0x3;

    /**
     * Filled from the launching intent's extras and left null when there are none; a null value
     * leaves its key out of the request JSON.
     */
    private String account;
    private String userName;
    private String cardType;
    private String type;

    private ProgressDialog progressDialog;

    private void initHeaderTool() {
        TextView header_title_tv = (TextView) findViewById(R.id.header_title_tv);
        header_title_tv.setText(getString(R.string.auth_title));
        // Type "1" and type "4" replace the default title with the pension or the injury one; any
        // other value, null included, keeps the default.
        if ("1".equals(type)) {
            header_title_tv.setText(getString(R.string.auth_pension_title));
        }
        if ("4".equals(type)) {
            header_title_tv.setText(getString(R.string.auth_injury_title));
        }

        ((ImageView) findViewById(R.id.header_left_image)).setImageResource(R.drawable.topbar_back_bt);
        ((RelativeLayout) findViewById(R.id.left_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            account = bundle.getString("account");
            userName = bundle.getString("userName");
            cardType = bundle.getString("cardType");
            type = bundle.getString("type");
        }

        initHeaderTool();

        // Built once and reused by each run of the task.
        progressDialog = CommonViewUtil.getProgressDialog(this, null, null, true);

        ((TextView) findViewById(R.id.name_tv)).setText(userName);
        ((TextView) findViewById(R.id.account_tv)).setText(account);
        findViewById(R.id.face_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no output URI set, the camera returns only a small thumbnail bitmap in the
                // result's "data" extra, which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_FACE);
            }
        });
    }

    /**
     * @描述：从相机返回的人脸照片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes send nothing.
        if (requestCode == REQ_FACE && resultCode == Activity.RESULT_OK && data != null) {
            Bitmap face = (Bitmap) data.getExtras().get("data");
            if (face != null) {
                // The bitmap becomes JPEG bytes at quality 90, then a Base64 string, which arrives
                // in doInBackground as strings[0].
                new FaceAuthenticationTask().execute(Base64Util.encode(ImgUtil.bitmapToByte(face, Bitmap.CompressFormat.JPEG, 90)));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * doInBackground runs off the main thread, while onPreExecute and onPostExecute run on it, so
     * the dialogs are touched only from the main thread.
     */
    private class FaceAuthenticationTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            CommonViewUtil.showProgressDialog(AuthenticationActivity.this, progressDialog, true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            try {
                JSONObject requestJsonObject = new JSONObject();
                requestJsonObject.put("account", account);
                requestJsonObject.put("userName", userName);
                requestJsonObject.put("cardType", cardType);
                requestJsonObject.put("type", type);
                requestJsonObject.put("faceImg", strings[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The whole JSON, photo included, is encrypted into a single form field named
                // "data".
                nameValuePairs.add(new BasicNameValuePair("data", AESUtil.encrypt(requestJsonObject.toString(), AESUtil.getKey())));

                result = new RequestClient().requestHttpPost(CommonUtil.SERVER_URL + "faceAuthentication", nameValuePairs, null);
                // The reply body is taken to be Base64 AES text, like the request.
                result = AESUtil.decrypt(result, AESUtil.getKey());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in building, sending or decrypting gives null, which onPostExecute
                // turns into the service_fail text.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            CommonViewUtil.dismissProgressDialog(progressDialog);
            System.out.println(TAG + s);
            String msg = getString(R.string.service_fail);
            try {
                // A null or non-JSON reply throws here and is caught, which keeps service_fail; a
                // reply with no msg keeps it too.
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("msg")) {
                    msg = jsonObject.getString("msg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The alert appears whether authentication succeeded or failed.
            CommonViewUtil.showAlertDialog(AuthenticationActivity.this, msg);
        }
    }
}
