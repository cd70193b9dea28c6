/*
 * Shows a horizontal progress dialog with a maximum of 100 and starts an AsyncTask that fetches a
 * URL into a local path. KnownDownLoaderTask is used when a positive size is given and
 * UnknownDownLoaderTask otherwise. The started task is kept in a field so the cancel button can
 * stop it through cancelTask, which also deletes the partial file before the optional callback
 * runs. The instance is a shared singleton, created on first use.
 */
package com.zenrelix.shebao.dandong.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zenrelix.shebao.dandong.R;
import com.zenrelix.shebao.dandong.util.FileUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 下载进度对话框
 **/
public class DownLoadProgressDialog {
    /** 实例 */
    private static DownLoadProgressDialog downLoadProgressDialog;
    private KnownDownLoaderTask knownDownLoaderTask;
    private UnknownDownLoaderTask unknownDownLoaderTask;
    /**
     * 取得工具类
     */
    public static DownLoadProgressDialog getInstance(){
        if(downLoadProgressDialog==null)
            downLoadProgressDialog = new DownLoadProgressDialog();
        return downLoadProgressDialog;
    }

    /**
     * 显示文件下载进度条
     */
    public void showProgressDialog(final Activity activity, String downUrl, final String fileSaveUrl, int fileSize, final CallBackListener callBackListener, String title){
        final ProgressDialog mProgressBar = new ProgressDialog(activity);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressBar.setCancelable(false);
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.setIcon(R.drawable.icon);
        mProgressBar.setTitle(activity.getString(R.string.progress_dialog_title));
        mProgressBar.setMax(100);// 设置最大值
        // 取消
        mProgressBar.setButton(ProgressDialog.BUTTON_NEGATIVE,activity.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The task is cancelled before the dialog is dismissed, so the running task sees
                // isCancelled and stops writing. The callback is optional and is skipped when
                // null.
                cancelTask(fileSaveUrl);
                dialogInterface.dismiss();
                if(callBackListener!=null){
                    callBackListener.callBackFn();
                }

            }
        });
        if (StringUtils.isNotBlank(title)) {
            mProgressBar.setMessage(title);
        } else {
            mProgressBar.setMessage(activity.getString(R.string.downloading));
        }
        mProgressBar.show();
        // A size of 0 or less, for example after a failed parse, gives no total to divide by, so
        // the task that reports byte counts is used.
        if(fileSize>0){
            knownDownLoaderTask = new KnownDownLoaderTask(mProgressBar,activity,downUrl,fileSize,fileSaveUrl);
            knownDownLoaderTask.execute();
        }else{
            unknownDownLoaderTask = new UnknownDownLoaderTask(mProgressBar,activity,downUrl,fileSaveUrl);
            unknownDownLoaderTask.execute();
        }

    }
    private void cancelTask(String fileSaveUrl){
        // Only a task still in the RUNNING state is cancelled and has its file deleted; tasks that
        // have finished or never started are left alone. cancel(true) may interrupt the worker
        // thread, and AsyncTask then calls onCancelled instead of onPostExecute.
        if(knownDownLoaderTask!=null&&knownDownLoaderTask.getStatus()== AsyncTask.Status.RUNNING){
            knownDownLoaderTask.cancel(true);
            FileUtil.delFile(fileSaveUrl);
        }
        if(unknownDownLoaderTask!=null&&unknownDownLoaderTask.getStatus()== AsyncTask.Status.RUNNING){
            unknownDownLoaderTask.cancel(true);
            FileUtil.delFile(fileSaveUrl);
        }
    }
    /**
     * Description 关闭下载进度条后自定义回调
     **/
    public interface CallBackListener{
        void callBackFn();

    }
}
