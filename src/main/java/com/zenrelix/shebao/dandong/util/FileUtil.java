/*
 * Static helpers to delete a file, test whether one exists, create a directory tree and MD5-hash
 * text. The boolean results of delete and mkdirs are not passed back to the caller.
 */
package com.zenrelix.shebao.dandong.util;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 功能：文件工具类
 */
public class FileUtil {
    /**
     * 删除文件，路径为空或文件不存在时不做处理
     */
    public static void delFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static boolean havaFile(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 创建目录（含上级目录）
     */
    public static void makeDir(String path) {
        new File(path).mkdirs();
    }

    /**
     * MD5加密，返回32位小写十六进制字符串
     */
    public static String md5Encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
            // Signum 1 makes BigInteger read the 16 digest bytes as positive, and %032x pads with
            // leading zeros. A digest that starts with a zero byte therefore still gives 32 hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
