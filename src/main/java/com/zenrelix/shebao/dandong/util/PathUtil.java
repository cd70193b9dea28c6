/*
 * A lazily created singleton that holds the download directory. The path is the external storage
 * root, then "/", the package name and "/download/". init can be called with any context, and
 * getDownLoadPath calls it with DCloudApplication.self() when it has not run yet.
 */
package com.zenrelix.shebao.dandong.util;

import android.content.Context;
import android.os.Environment;

import io.dcloud.application.DCloudApplication;

/**
 * 功能：应用文件路径
 */
public class PathUtil {
    private static PathUtil pathUtil;

    private String downLoadPath;

    public static PathUtil getInstance() {
        if (pathUtil == null)
            pathUtil = new PathUtil();
        return pathUtil;
    }

    public void init(Context context) {
        downLoadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/download/";
    }

    /**
     * 下载目录，以"/"结尾；未初始化时按应用上下文初始化
     */
    public String getDownLoadPath() {
        if (downLoadPath == null) {
            init(DCloudApplication.self());
        }
        return downLoadPath;
    }
}
