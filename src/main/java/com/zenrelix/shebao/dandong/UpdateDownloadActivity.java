/*
 * Downloads an update package whose URL, description and size arrive as intent extras, after
 * making sure external storage access is granted. On Android 11 and later it sends the user to the
 * all-files-access settings screen and resumes in onActivityResult. On Android 6 to 10 it requests
 * read and write runtime permissions and resumes in onRequestPermissionsResult; below 6 it
 * proceeds at once. A denial shows a dialog whose exits end the process. download derives the file
 * name, clears any old copy and hands off to DownLoadProgressDialog, whose callback, like
 * onDestroy, terminates the process.
 */
package com.zenrelix.shebao.dandong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Window;

import com.zenrelix.shebao.dandong.download.DownLoadProgressDialog;
import com.zenrelix.shebao.dandong.util.FileUtil;
import com.zenrelix.shebao.dandong.util.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpdateDownloadActivity extends Activity {
    /**
     * Identifies the runtime-permission request in onRequestPermissionsResult, while REQUEST_CODE
     * identifies the settings-screen round trip.
     */
    private final int MY_PERMISSIONS_REQUEST = 1001;
    private static final int REQUEST_CODE = 1002;

    /**
     * Holds only the permissions not yet granted; it is rebuilt on every check.
     */
    private List<String> mPermissionList = new ArrayList<>();
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_download);
        // Must run before download, which reads the download path from PathUtil.
        PathUtil.getInstance().init(getApplicationContext());

        if (getPermissions()) {
            download();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this activity by any route ends the whole process.
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // Only Android 11 and later start the settings screen with REQUEST_CODE, so older
            // versions ignore this result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean shouldContinue = Environment.isExternalStorageManager();
                if (shouldContinue) {
                    download();
                } else {
                    showAlertDialog();
                }
            }
        }
    }

    private boolean getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean shouldContinue = Environment.isExternalStorageManager();
            if (!shouldContinue) {
                // This action opens the all-files-access screen, and the "package:" URI targets
                // this app. Returning false keeps onCreate from downloading until onActivityResult
                // confirms access.
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
                return false;
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionList.clear();

            // For example, if only READ_EXTERNAL_STORAGE is missing, the list holds that one entry
            // and only it is requested.
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }

            if (!mPermissionList.isEmpty()) {
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), MY_PERMISSIONS_REQUEST);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private void showAlertDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.no_read_external))
                .setMessage(getString(R.string.setting_read_external))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                })
                .create();

        // Touching outside the dialog is blocked, so the only ways out are the button and the back
        // key, and both exit the process.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacts to the first back press only (repeat count 0). Returning false leaves the
                // event unconsumed, although the process is already exiting.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                }
                return false;
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                boolean allGranted = true;
                // Stops at the first denied permission; one denial is enough to show the dialog.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    download();
                } else {
                    showAlertDialog();
                }
                break;
            default:
                break;
        }
    }

    private void download() {
        String description = getIntent().getStringExtra("description");
        String updateUrl = getIntent().getStringExtra("updateUrl");
        String fileSizeStr = getIntent().getStringExtra("fileSizeStr");

        try {
            String fileName = FileUtil.md5Encode(updateUrl) + "." + StringUtils.substringAfterLast(updateUrl, ".");
            String saveFile = PathUtil.getInstance().getDownLoadPath() + fileName;
            // A copy left from an earlier run is deleted so the new download does not mix with
            // stale data.
            if (FileUtil.havaFile(saveFile)) {
                FileUtil.delFile(saveFile);
            }
            FileUtil.makeDir(PathUtil.getInstance().getDownLoadPath());

            int fileSize;
            try {
                // A missing or non-numeric size extra makes parseInt throw, and the size then
                // falls back to 0.
                fileSize = Integer.parseInt(fileSizeStr);
            } catch (Exception e) {
                e.printStackTrace();
                fileSize = 0;
            }

            DownLoadProgressDialog.CallBackListener cb = new CallBackListenerImp();
            // Any failure while preparing the download is only printed, which leaves this activity
            // showing without a dialog.
            DownLoadProgressDialog.getInstance().showProgressDialog(this, updateUrl, saveFile, fileSize, cb, description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whenever the progress dialog invokes this callback, the process ends.
     */
    private class CallBackListenerImp implements DownLoadProgressDialog.CallBackListener {
        @Override
        public void callBackFn() {
            System.exit(0);
        }
    }
}
