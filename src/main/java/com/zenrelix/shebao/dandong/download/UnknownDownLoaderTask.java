/*
 * Downloads a URL of unknown length into a file on a background thread in chunks of up to 1 KB,
 * publishing the running byte total to the ProgressDialog. On success it tries to open the file,
 * of any type, in a viewer. On failure it deletes the partial file and shows a toast. In both
 * cases it dismisses the dialog and finishes the activity. Cancellation is checked once per chunk.
 */
package com.zenrelix.shebao.dandong.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zenrelix.shebao.dandong.R;
import com.zenrelix.shebao.dandong.util.FileUtil;
import com.zenrelix.shebao.dandong.util.MimeTypesTools;

import io.dcloud.application.DCloudApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description 未知文件大小任务
 **/
public class UnknownDownLoaderTask extends AsyncTask<Void,Integer,Boolean> {
    // 请求下载地址
    private String mDownUrl;
    // 上下文
    private Activity mActivity;
    // 下载进度
    private ProgressDialog mProgressBar;
    // 文件访问地址
    private String mFileSaveUrl;

    public UnknownDownLoaderTask(ProgressDialog mProgressBar, Activity mActivity, String mDownUrl, String mFileSaveUrl) {
        this.mProgressBar = mProgressBar;
        this.mActivity = mActivity;
        this.mDownUrl = mDownUrl;
        this.mFileSaveUrl = mFileSaveUrl;
    }
    /**
     * 打开文件预览
     */
    public static void doViewFilePrevieIntent(Context mContext,String filePath) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Unlike the known-size task, the view action is used on every API level; only the
            // form of the Uri changes.
            intent.setAction(Intent.ACTION_VIEW);
            String type = MimeTypesTools.getMimeType(mContext,filePath);
            Uri data=null;
            File file = new File(filePath);
            if(Build.VERSION.SDK_INT>=24){
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                data = FileProvider.getUriForFile(mContext, "com.zenrelix.shebao.dandong.fileprovider", file);//通过FileProvider创建一个content类型的Uri
            }else{
                data = Uri.fromFile(file);
            }
            if(data!=null){
                intent.setDataAndType(data,type);
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, DCloudApplication.self().getString(R.string.file_app_error_msg), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 下载文件方法
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isDown = true;
        int dowSize = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(mDownUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            // The file is opened by its path, so the save directory must already exist;
            // DownLoadDialog creates it before the download starts.
            out = new FileOutputStream(mFileSaveUrl);
            byte[] bt = new byte[1024];
            int count;
            while ((count = in.read(bt, 0, 1024)) != -1) {
                // Cancellation is checked after each read, so a cancel stops the loop within one
                // chunk, removes the partial file and returns false.
                if(isCancelled()){//任务取消
                    FileUtil.delFile(mFileSaveUrl);//删除未保存完成的文件
                    in.close();
                    out.close();
                    return false;
                }
                out.write(bt, 0, count);
                dowSize = dowSize + count;
                // 更新进度条
                publishProgress(dowSize);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            isDown = false;
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return isDown;
    }

    /**
     * 下载完成打开文件
     */
    @Override
    protected void onPostExecute(Boolean isDown) {
        super.onPostExecute(isDown);
        if (isDown) {
            try {
                // There is no extension filter here: every file that downloads successfully goes
                // to the viewer, with its MIME type from MimeTypesTools.
                doViewFilePrevieIntent(mActivity,mFileSaveUrl);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, DCloudApplication.self().getString(R.string.file_open_error_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            // 删除下载任务失败的文件
            FileUtil.delFile(mFileSaveUrl);
            Toast.makeText(mActivity, DCloudApplication.self().getString(R.string.file_down_error_msg), Toast.LENGTH_SHORT).show();
        }
        mProgressBar.dismiss();
        // Runs on both success and failure, after the progress dialog is closed.
        mActivity.finish();// 关闭当前activity
    }
    /**
     * 更新进度（该方法无法准确知道百分比）
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Updates that arrive after a cancel are dropped.
        if(isCancelled())
            return;
        super.onProgressUpdate(values);
        mProgressBar.setProgress(values[0]);
    }
}
