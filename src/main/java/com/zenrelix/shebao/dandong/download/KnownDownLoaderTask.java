/*
 * Downloads a URL of known byte length into a file on a background thread. After each chunk of up
 * to 1 KB is written, it publishes a 0–100 percentage to the supplied ProgressDialog. On success
 * it opens the file for installation only when its extension is apk; on failure it deletes the
 * partial file and shows a toast. In both cases the progress dialog is dismissed and the host
 * activity finished.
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 已知文件大小任务
 **/
public class KnownDownLoaderTask extends AsyncTask<Void,Integer,Boolean> {
    // 总共的文件大小
    private int mFileSize;
    // 请求下载地址
    private String mDownUrl;
    // 上下文
    private Activity mActivity;
    // 下载进度
    private ProgressDialog mProgressBar;
    // 文件访问地址
    private String mFileSaveUrl;

    /**
     * mFileSize must be greater than zero because the percentage divides by it;
     * DownLoadProgressDialog builds this task only in that case.
     */
    public KnownDownLoaderTask(ProgressDialog mProgressBar, Activity mActivity, String mDownUrl, int mFileSize, String mFileSaveUrl) {
        this.mProgressBar = mProgressBar;
        this.mActivity = mActivity;
        this.mDownUrl = mDownUrl;
        this.mFileSize = mFileSize;
        this.mFileSaveUrl = mFileSaveUrl;
    }

    /**
     * 打开文件预览
     */
    public static void doViewFilePrevieIntent(Context mContext,String filePath) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String type = MimeTypesTools.getMimeType(mContext,filePath);
            Uri data=null;
            File file = new File(filePath);
            if(Build.VERSION.SDK_INT>=24){
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                data = FileProvider.getUriForFile(mContext, "com.zenrelix.shebao.dandong.fileprovider", file);//通过FileProvider创建一个content类型的Uri
            }else{

                intent.setAction(Intent.ACTION_VIEW);
                data = Uri.fromFile(file);
            }
            if(data!=null){
                intent.setDataAndType(data,type);
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as no app handling the MIME type or a path the provider cannot
            // map, ends in a toast instead of a crash.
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
            in = ((HttpURLConnection) url.openConnection()).getInputStream();
            File file = new File(mFileSaveUrl);
            out = new FileOutputStream(file);
            byte[] bt = new byte[1024];
            int count;
            while ((count = in.read(bt, 0, 1024)) != -1) {
                // Cancellation is checked after each read, so a cancel takes effect within one
                // chunk; the partial file is removed and false returned.
                if(isCancelled()){//任务取消
                    FileUtil.delFile(mFileSaveUrl);//删除未保存完成的文件
                    in.close();
                    out.close();
                    return false;
                }
                out.write(bt, 0, count);
                dowSize = dowSize + count;
                BigDecimal dowDeci = new BigDecimal(dowSize);
                BigDecimal fileSizeDeci = new BigDecimal(mFileSize);
                // 百分比=下载量/总大小*100 保留三位小数，四舍五入
                int dowBaiFen = (int)(dowDeci.divide(fileSizeDeci,3,BigDecimal.ROUND_HALF_UP).floatValue()*100);
                // 更新进度条
                publishProgress(dowBaiFen);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the streams are closed here, and returning false makes onPostExecute
            // delete the file and report the error.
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
                // 获取文件缀名
                String fileType = StringUtils.substringAfterLast(mFileSaveUrl,".");
                if(StringUtils.isNotBlank(fileType)){
                    // The extension is compared in lower case, so "APK" also matches. Other
                    // downloads that succeed are kept but not opened.
                    if("apk".equals(fileType.toLowerCase())){
                        doViewFilePrevieIntent(mActivity,mFileSaveUrl);
                    }
                }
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
        // Runs after both success and failure and closes the screen that started the download.
        mActivity.finish();// 关闭当前activity
    }

    /**
     * 更新进度
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Progress published just before a cancel is ignored, so the bar stops moving.
        if(isCancelled())
            return;
        super.onProgressUpdate(values);
        // 更新进度条
        mProgressBar.setProgress(values[0]);
    }
}
