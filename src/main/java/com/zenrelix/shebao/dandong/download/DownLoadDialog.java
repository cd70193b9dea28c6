/*
 * Offers a new-version download prompt. showDownLoadDialog derives a local save path from the URL,
 * turns the byte size given as text into megabytes for the title, and builds an AlertDialog that
 * cannot be cancelled. Its update button passes the URL, the save path and the parsed size to
 * DownLoadProgressDialog, which starts the download task. The last dialog built is kept in a field
 * so dismissDownLoadDialog can close it from elsewhere.
 */
package com.zenrelix.shebao.dandong.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenrelix.shebao.dandong.R;
import com.zenrelix.shebao.dandong.util.FileUtil;
import com.zenrelix.shebao.dandong.util.PathUtil;

import io.dcloud.application.DCloudApplication;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 下载公共对话框
 **/
public class DownLoadDialog {
    private AlertDialog dialog;
    /** 实例 */
    private static DownLoadDialog downLoadDialog;
    private DownLoadDialog(){}
    /**
     * Creates the single shared instance on the first call and returns that same object on every
     * later call.
     */
    public static DownLoadDialog getInstance(){
        if(downLoadDialog==null)
            downLoadDialog = new DownLoadDialog();
        return downLoadDialog;
    }


    public void dismissDownLoadDialog(){
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void showDownLoadDialog(final Activity activity, final String downUrl, final String fileSize, String remarks, DialogInterface.OnKeyListener keyListener, boolean showCancel){
        // The save name is the MD5 of the whole URL plus the text after its last dot, so the same
        // URL always maps to the same file; a URL ending in ".apk" gives "<md5>.apk".
        String fileType = StringUtils.substringAfterLast(downUrl,".");
        String fileName = FileUtil.md5Encode(downUrl)+"."+fileType;
        final String savePath = PathUtil.getInstance().getDownLoadPath()+fileName;
        // Any earlier copy is removed so each download writes a fresh file, and the directory is
        // created in case it does not exist yet.
        if(FileUtil.havaFile(savePath)){
            FileUtil.delFile(savePath);
        }
        FileUtil.makeDir(PathUtil.getInstance().getDownLoadPath());
        String showSizeStr = "";
        if(StringUtils.isNotBlank(fileSize)){
            try {
                DecimalFormat df=new DecimalFormat("0.00");
                // fileSize is a byte count as text. For example, "5242880" gives 5.00 and the
                // title suffix "5.00M", while "1000" rounds to "0.00" and becomes "小于0.01M". Text
                // that is not a number, or is too large for an int, throws, is caught, and leaves
                // the suffix empty.
                Float size = Integer.parseInt(fileSize)/1024f/1024f;
                String sizeStr = df.format(size);
                if("0.00".equals(sizeStr)){
                    sizeStr = "小于0.01M";
                }else{
                    sizeStr = sizeStr+"M";
                }
                showSizeStr = sizeStr;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        String content = "";
        if(StringUtils.isNotBlank(remarks)){
            content = remarks;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(DCloudApplication.self().getString(R.string.have_new_version)+showSizeStr)
                .setMessage(content)
                .setPositiveButton(DCloudApplication.self().getString(R.string.soft_update_updatebtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int size = 0;
                        try {
                            // The size is parsed again because the earlier value stays inside the
                            // formatting block. A failed parse leaves 0, which makes the progress
                            // dialog choose the unknown-size task.
                            size = Integer.parseInt(fileSize);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        DownLoadProgressDialog.getInstance().showProgressDialog(activity,downUrl,savePath,size,new CallBackListenerImp(),null);
                        dialogInterface.dismiss();

                    }
                });
        if(showCancel){
            builder.setNegativeButton(DCloudApplication.self().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        dialog = builder.create();
        if(keyListener!=null){
            dialog.setOnKeyListener(keyListener);
        }
        // The back key and taps outside cannot close the dialog, so only its buttons, or a key
        // listener passed in, end it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Description 自定义回调
     **/
    private class CallBackListenerImp implements DownLoadProgressDialog.CallBackListener{

        @Override
        public void callBackFn() {

        }
    }
}
