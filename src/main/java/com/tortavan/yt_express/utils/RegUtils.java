package com.tortavan.yt_express.utils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegUtils {
    /**
     * 中国大陆手机号：1 开头，第二位 3-9，共 11 位数字
     */
    private static final Pattern PHONE_NO = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否大陆手机号；null 为 false
     */
    public static boolean isPhoneNo(String phone) {
        return phone != null && PHONE_NO.matcher(phone).matches();
    }
}
