/*
 * Lets a user enter an account number and a name, then checks both with the server before opening
 * AuthenticationActivity. The account and name can also be filled in by photographing the front of
 * a card. The spinner picks a card type from two parallel string arrays, and the photo area is
 * shown only for the first entry. Tapping the photo opens the OCR camera for a result, decodes the
 * returned JPEG off the UI thread, shows it and posts it to the server, and the AES-encrypted JSON
 * reply fills the two fields. The next button validates the input, posts the encrypted fields to
 * an endpoint chosen by the type extra, and acts on the code in the reply.
 */
package com.zenrelix.shebao.dandong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.cloudwalk.jni.IdCardInfo;
import cn.cloudwalk.libproject.OcrCameraActivity;
import cn.cloudwalk.libproject.util.Base64Util;
import cn.cloudwalk.libproject.util.ImgUtil;

import com.zenrelix.shebao.dandong.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationIndexActivity
        extends Activity {
    /**
     * Prefix for the console prints of the request URL and of the decrypted validation reply.
     */
    private final String TAG = "AuthenticationIndexActivity.class";

    /**
     * Code of the selected card, taken from card_id_arr at the spinner index and set to the first
     * code in initSpinner. It is sent with the validation request and passed to the next activity,
     * and validate applies the ID number pattern only when it equals 0200.
     */
    private String cardType = null;
    /**
     * Codes parallel to the card_arr labels shown in the spinner, so index i in one array matches
     * index i in the other.
     */
    private String[] id_data;
    /**
     * Business type taken from the launching intent. A value of 1 or 4 chooses the header title
     * and the validation endpoint. For any other value the validation task returns null, which
     * ends in the service failure dialog.
     */
    private String type = "";

    /**
     * Created once in onCreate and shared by both tasks, which show and dismiss this same
     * instance.
     */
    private ProgressDialog progressDialog;

    private Spinner type_sp;
    private LinearLayout ocr_layout;

    private ImageView iv_idfront;

    private TextView account_title_tv;
    private EditText account_et;
    private EditText name_et;
    private TextView next_btn;

    /**
     * Request code for the OCR camera; onActivityResult and setImage act only on this value.
     */
    private static final int REQ_CAMERA1 = 0x2;

    /**
     * Path of the photo file returned by the camera, deleted in onDestroy.
     */
    private String frontPath;

    /**
     * Decoded card image. The decoding thread writes it, the UI thread shows and encodes it, and
     * onDestroy recycles it.
     */
    private Bitmap frontBitmap;

    private final int MY_CAMERA_PERMISSIONS_REQUEST = 1005;

    /**
     * 未授予的权限列表
     */
    private List<String> mPermissionList = new ArrayList<>();

    /**
     * Permissions checked as one group: the photo tap goes on to the camera only when all five are
     * granted.
     */
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Collects the listed permissions that are not yet granted, requests them under the given code
     * and returns true only when none are missing. Below API 23 the check is skipped, so nothing
     * is collected and the result is true. On false the caller stops, the answer arrives in
     * onRequestPermissionsResult, and the user has to tap again.
     */
    private boolean getPermissions(int per) {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {//判断是否已有该权限
                mPermissionList.add(permissions[i]);//申请没有的权限
            }
        }
        if (!mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            ActivityCompat.requestPermissions(AuthenticationIndexActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]), per);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Keeps cardType in step with the spinner and shows the OCR area only for index 0. For
     * example, choosing index 2 sets cardType to id_data[2] and hides the photo area.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            cardType = id_data[i];

            ocr_layout.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * The photo tap starts OCR only after the permission check passes, and the next tap starts the
     * validation task only after validate passes.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_idfront:
                    if (getPermissions(MY_CAMERA_PERMISSIONS_REQUEST)) {
                        startOcr(REQ_CAMERA1);

                    }
                    break;
                case R.id.next_btn:
                    if (validate()) {
                        new AuthenticationValidateTask().execute();
                    }

                    break;
            }
        }
    };

    /**
     * Shows the default auth title, replaced by the pension title for type 1 or the injury title
     * for type 4. The back area finishes the activity.
     */
    private void initHeaderTool() {
        TextView header_title_tv = (TextView) findViewById(R.id.header_title_tv);
        header_title_tv.setText(getString(R.string.auth_title));
        if ("1".equals(type)) {
            header_title_tv.setText(getString(R.string.auth_pension_title));
        }
        if ("4".equals(type)) {
            header_title_tv.setText(getString(R.string.auth_injury_title));
        }

        ImageView backImage = (ImageView) findViewById(R.id.header_left_image);
        backImage.setImageResource(R.drawable.topbar_back_bt);

        RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Passes the account upper-cased with every space removed, the name with spaces removed, and
     * the current cardType and type. For example, " 21x 1" becomes "21X1".
     */
    private void openAuthenticationActivity(String account, String name) {
        Intent intent = new Intent(this, AuthenticationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("account", account.toUpperCase().replaceAll(" ", ""));
        bundle.putString("userName", name.replaceAll(" ", ""));
        bundle.putString("cardType", cardType);
        bundle.putString("type", type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Compresses the decoded bitmap to JPEG at quality 90, Base64-encodes it and posts it. Nothing
     * happens when no bitmap was decoded.
     */
    private void postOcr() {
        if (frontBitmap == null) {
            return;
        }

        String frontJpgdata = Base64Util.encode(ImgUtil.bitmapToByte(frontBitmap, Bitmap.CompressFormat.JPEG, 90));

        new PostOcrTask().execute(frontJpgdata);
    }

    /**
     * Posts the Base64 image as the frontImg form field to the ocr endpoint, then fills the
     * account and name fields from the reply.
     */
    private class PostOcrTask
            extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Stays null when the request throws, which onPostExecute treats as a failure.
            String result = null;

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("frontImg", strings[0]));

                RequestClient requestClient = new RequestClient();

                String url = CommonUtil.SERVER_URL + "ocr";

                result = requestClient.requestHttpPost(url, nameValuePairs, null);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        /**
         * The reply is AES-decrypted and parsed. A code of success copies data.account and
         * data.userName into the fields, using empty text for a missing key, and any other code
         * shows the OCR failure dialog. The return after both branches stops the final dialog from
         * showing a second time. A null or empty reply, or a decrypt or parse exception, falls
         * through to that final dialog.
         */
        @Override
        protected void onPostExecute(String s) {
            CommonViewUtil.dismissProgressDialog(progressDialog);
            if (s != null && !s.isEmpty()) {
                try {
                    s = AESUtil.decrypt(s, AESUtil.getKey());

                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.has("code") && "success".equals(jsonObject.getString("code"))) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        account_et.setText(dataObject.has("account") ? dataObject.getString("account") : "");
                        name_et.setText(dataObject.has("userName") ? dataObject.getString("userName") : "");
                    } else {
                        CommonViewUtil.showAlertDialog(AuthenticationIndexActivity.this, getString(R.string.post_ocr_fail));
                    }

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CommonViewUtil.showAlertDialog(AuthenticationIndexActivity.this, getString(R.string.post_ocr_fail));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonViewUtil.showProgressDialog(AuthenticationIndexActivity.this, progressDialog, true);
        }
    }

    /**
     * Sends the typed account and name to the server for a check before moving on. The fields are
     * read in onPreExecute on the UI thread, so doInBackground uses only the copies.
     */
    private class AuthenticationValidateTask extends AsyncTask<Void, Void, String> {

        private String account;
        private String name;

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            JSONObject requestJsonObject = new JSONObject();
            try {
                // The account is only upper-cased here, while the name has its spaces removed;
                // openAuthenticationActivity applies its own cleanup later.
                requestJsonObject.put("account", account.toUpperCase());
                requestJsonObject.put("userName", name.replaceAll(" ", ""));
                requestJsonObject.put("cardType", cardType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Type 1 posts to authentication and type 4 to injuryValidation; for any other type no
            // request is sent and null is returned.
            String url = "";
            if ("1".equals(type)) {
                url = CommonUtil.SERVER_URL + "authentication";
            } else if ("4".equals(type)) {
                url = CommonUtil.SERVER_URL + "injuryValidation";
            } else {
                return result;
            }

            System.out.println(TAG + url);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The whole JSON body is AES-encrypted and sent as the single data form field.
                String aes = AESUtil.encrypt(requestJsonObject.toString(), AESUtil.getKey());
                nameValuePairs.add(new BasicNameValuePair("data", aes));

                RequestClient requestClient = new RequestClient();

                result = requestClient.requestHttpPost(url, nameValuePairs, null);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Re-enables the button and hides the progress dialog before reading the reply. A code of
         * check shows the server message: the positive button, labelled cancel, only closes the
         * dialog, and the negative button, labelled confirm, opens AuthenticationActivity anyway.
         * A code of success opens it at once, and any other code shows msg or the service failure
         * text.
         */
        @Override
        protected void onPostExecute(String s) {
            next_btn.setEnabled(true);

            CommonViewUtil.dismissProgressDialog(progressDialog);

            // Null, empty, undecryptable or unparsable replies skip this block and reach the
            // service failure dialog at the end.
            if (s != null && !s.isEmpty()) {
                try {
                    s = AESUtil.decrypt(s, AESUtil.getKey());

                    JSONObject jsonObject = new JSONObject(s);

                    System.out.println(TAG + s);

                    if (jsonObject.has("code") && "check".equals(jsonObject.getString("code"))) {
                        String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                        AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticationIndexActivity.this)
                                .setTitle(getString(R.string.progress_dialog_title)).setMessage(msg)
                                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAuthenticationActivity(account, name);
                                    }
                                });
                        builder.create().show();
                        return;
                    }

                    if (jsonObject.has("code") && "success".equals(jsonObject.getString("code"))) {
                        openAuthenticationActivity(account, name);
                    } else {
                        String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : getString(R.string.service_fail);

                        CommonViewUtil.showAlertDialog(AuthenticationIndexActivity.this, msg);
                    }

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CommonViewUtil.showAlertDialog(AuthenticationIndexActivity.this, getString(R.string.service_fail));
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button stops a second tap from starting another task while this one
            // runs.
            next_btn.setEnabled(false);

            CommonViewUtil.showProgressDialog(AuthenticationIndexActivity.this, progressDialog, true);

            // Snapshots the fields once, so the request and the next activity get the same values
            // even if the user edits them meanwhile.
            account = account_et.getText().toString();
            name = name_et.getText().toString();
        }
    }

    /**
     * Checks in order and reports only the first problem: an empty account, then the ID pattern
     * when cardType is 0200, then an empty name. The empty-account message is the account label
     * with its full-width colon removed, followed by the no_null text.
     */
    private boolean validate() {
        String message = "";

        if ("".equals(account_et.getText().toString().trim())) {
            message = account_title_tv.getText().toString().replace("：", "") + getString(R.string.no_null);
        } else if ("0200".equals(cardType)
                // 18位或15位身份证号码格式
                && !Pattern.compile("(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)")
                .matcher(account_et.getText().toString()).matches()) {
            // Reached when cardType is 0200 and the account, which is not trimmed, fails the
            // pattern: 18 characters ending in a digit or X, or 15 digits, each with a month and
            // day in range.
            message = getString(R.string.account_fail);
        } else if ("".equals(name_et.getText().toString().trim())) {
            message = getString(R.string.name_null);
        } else {
            return true;
        }

        CommonViewUtil.showAlertDialog(this, message);

        return false;
    }

    /**
     * @描述：从摄像头返回的结果集
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful OCR result is handled. The file path is kept for deletion in
        // onDestroy, and the JPEG bytes from the idCardInfo extra go to setImage.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CAMERA1:
                    frontPath = data.getStringExtra(OcrCameraActivity.FILEPATH_KEY);
                    Bundle extras = data.getExtras();
                    final byte[] frontJpgData = ((IdCardInfo) extras.get("idCardInfo")).getJpgdata();
                    setImage(requestCode, frontJpgData);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, hence this call comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_index);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
        }

        initHeaderTool();

        progressDialog = CommonViewUtil.getProgressDialog(this, null, null, true);

        iv_idfront = (ImageView) findViewById(R.id.iv_idfront);
        iv_idfront.setOnClickListener(myOnClickListener);


        account_title_tv = (TextView) findViewById(R.id.account_title);

        initSpinner();

        ocr_layout = (LinearLayout) findViewById(R.id.ocr_layout);

        account_et = (EditText) findViewById(R.id.account_et);
        name_et = (EditText) findViewById(R.id.name_et);

        next_btn = (TextView) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(myOnClickListener);

        // Asks for any missing permissions up front. The result is ignored here, and a denial is
        // handled in onRequestPermissionsResult.
        getPermissions(MY_CAMERA_PERMISSIONS_REQUEST);
    }


    /**
     * Fills the spinner with the card_arr labels and keeps the parallel card_id_arr codes for
     * lookup by index. cardType defaults to the first code before any selection callback runs.
     */
    private void initSpinner() {
        type_sp = (Spinner) findViewById(R.id.type_sp);

        String[] dataArray = getResources().getStringArray(R.array.card_arr);
        id_data = getResources().getStringArray(R.array.card_id_arr);

        cardType = id_data[0];

        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<>(this, R.layout.layout_spinner_item, dataArray);
        spinner_adapter.setDropDownViewResource(R.layout.layout_spinner_item);
        type_sp.setAdapter(spinner_adapter);

        type_sp.setOnItemSelectedListener(myOnItemSelectedListener);
    }

    /**
     * Frees the decoded bitmap and deletes the photo file left by the camera.
     */
    @Override
    protected void onDestroy() {
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        FileUtil.delFile(frontPath);
        super.onDestroy();
    }

    /**
     * If any requested permission was denied under the camera request code, shows a dialog whose
     * only way out finishes the activity. An empty result array counts as all granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
                                           @NonNull final int[] grantResults) {
        //如果权限有被拒绝的
        boolean flag = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                break;
            }
        }

        if (requestCode == MY_CAMERA_PERMISSIONS_REQUEST && !flag) {
            showPermissionDialog(getString(R.string.syn_no_audio_camera_per));
        }
    }

    /**
     * Decodes the bytes on a new thread, then on the UI thread shows the bitmap and starts the OCR
     * upload. If decoding gives null, nothing is shown or posted, and any index other than
     * REQ_CAMERA1 is ignored.
     */
    private void setImage(final int index, final byte[] imagData) {
        if (index == REQ_CAMERA1) {
            //在子线程中解码图片，再回到主线程显示并上传识别
            try {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        frontBitmap = ImgUtil.bytesToBimap(imagData);
                        if (frontBitmap == null) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv_idfront.setImageBitmap(frontBitmap);
                                try {
                                    postOcr();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * An outside touch cannot close this dialog. Both the confirm button and the first back press
     * close it and finish the activity.
     */
    private void showPermissionDialog(String message) {
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.progress_dialog_title))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        d.setCanceledOnTouchOutside(false);
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    finish();
                }
                return false;
            }
        });
        d.show();
    }

    /**
     * @描述: 识别身份证，拉起SDK进行识别
     */
    public void startOcr(int idcareFlag) {
        // Starts the OCR camera with its licence extra and flag 1. The result comes back to
        // onActivityResult under the given request code.
        Intent intent = new Intent(this, OcrCameraActivity.class);
        String licence = "MTUyNjE4bm4dWMBgY1Fau4X1mDvwoed4CaIo9yyd4ggb8+js5nfx6Rq64sea2Xdf2Sau1hzy2akhusEf3uji4wog8+Dd6hak4nRj5+Xl5tJf4smj4+la4+ap3Pdc5+jx11/y0tzn6nXn";   // intent传递授权码
        intent.putExtra("LICENCE", licence);
        intent.putExtra("ocr_flag", 1);     // intent传递 标识
        startActivityForResult(intent, idcareFlag);

    }
}
