/*
 * Encrypts and decrypts the text exchanged with the server. Text goes to UTF-8 bytes, through
 * AES/ECB/PKCS5Padding, then to Base64 without line breaks, and decrypt undoes each step in
 * reverse. Both methods take the key as an argument, so a reply decrypts only with the key it was
 * encrypted with.
 */
package com.zenrelix.shebao.dandong;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 功能：与服务器交互数据的AES加解密（AES/ECB/PKCS5Padding，UTF-8，Base64）
 */
public class AESUtil {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    private static final String KEY = "ShebaoDandong@16";

    public static String getKey() {
        return KEY;
    }

    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("utf-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"));
        // 非法的UTF-8字节直接报错，不返回错误的明文
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)))).toString();
    }
}
