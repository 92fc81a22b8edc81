/*
 * Pairs a Base64-encoded captcha image with the key that goes with it.
 */
package com.tortavan.yt_express.model.bean;

public class Base64ImgCaptcha {
    public String captchaKey;
    public String base64Captcha;
}
