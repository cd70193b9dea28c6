package com.zenrelix.shebao.dandong.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能：根据文件后缀获取MIME类型
 */
public class MimeTypesTools {
    public static String getMimeType(Context context, String path) {
        String extension = StringUtils.substringAfterLast(path, ".").toLowerCase();
        if ("apk".equals(extension)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }
}
