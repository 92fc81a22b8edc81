package com.tortavan.yt_express.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要（密码以此形式发送）
 */
public class MD5 {

    /**
     * @param plain 明文（UTF-8）
     * @return 32 位小写十六进制摘要；明文为 null 或无法计算时为 null
     */
    public static String encode(String plain) {
        if (plain == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
