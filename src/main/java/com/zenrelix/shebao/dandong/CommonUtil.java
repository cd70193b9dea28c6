/*
 * Holds app-wide constants, including the base URL to which endpoint names such as ocr and
 * authentication are appended.
 */
package com.zenrelix.shebao.dandong;

public class CommonUtil {
    public static final boolean IS_TEST = true;

    public static final String SHARED_KEY = "shebao_dandong_key";

    public static final String SERVER_URL = "http://api-server.example:9000/appservlet/";

    public static final String IP_URL = "http://pv.sohu.com/cityjson?ie=utf-8";
}
