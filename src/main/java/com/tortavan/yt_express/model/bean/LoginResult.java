package com.tortavan.yt_express.model.bean;

/**
 * 验证码登录结果
 */

public class LoginResult {
    public int passportId;      // 用户认证id
    public String accessToken;  // 用户token
    public int userId;          // 用户id  最重要的参数
    public int appId;
}
