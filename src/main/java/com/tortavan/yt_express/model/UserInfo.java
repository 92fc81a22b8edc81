/*
 * Stores the login session, device id, city and location in the app's default SharedPreferences,
 * reading them afresh on each call. login keeps clientId, CITY, lat and lng, while logout keeps
 * those plus mobile and clears everything else. getPostHeaders builds request headers from these
 * stored values plus platform and app version data.
 */
package com.tortavan.yt_express.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import com.tortavan.yt_express.YHAPP;
import com.tortavan.yt_express.utils.SystemUtil;

import java.util.Map;

/**
 * description:用于保存用户信息到xml中
 */
public class UserInfo {

    /**
     * 业务线使用平台类型 用于请求服务器接口
     */
    public static final int appPlatform = 1;
    /**
     * Android release string, read once at class load and sent as the platformVersion header.
     */
    private static String platformVersion = Build.VERSION.RELEASE;

    /**
     * 用户ID
     */
    public static int getUserId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        return sp.getInt("userId", 0);
    }

    public static boolean logged() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        return sp.getBoolean("logged", false);
    }

    /**
     * 登录
     *
     * @param userId      用户id
     * @param accessToken accessToken
     * @param appId       应用id
     * @param passportId  passportId
     * @param mobile      手机号
     */
    public static void login(int userId, String accessToken, int appId, int passportId, String mobile) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        // These four are read and written back in the same edit, so a new login leaves them as
        // they were.
        String clientId = sp.getString("clientId", null);
        String CITY = sp.getString("CITY", null);
        String lat = sp.getString("lat", null);
        String lng = sp.getString("lng", null);
        // Sets logged true, which logged() reads; apply updates memory at once and writes to disk
        // in the background.
        sp.edit()
                .putInt("userId", userId)
                .putString("accessToken", accessToken)
                .putInt("passportId", passportId)
                .putInt("appId", appId)
                .putString("mobile", mobile)
                .putString("CITY", CITY)
                .putString("lat", lat)
                .putString("lng", lng)
                .putString("clientId", clientId)
                .putBoolean("logged", true)
                .apply();
    }

    /**
     * 手机号
     *
     * @return phone
     */
    public static String getMobile() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        return sp.getString("mobile", null);
    }

    /**
     * 退出…
     */
    public static void logout() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        String mobile = sp.getString("mobile", null);
        String clientId = sp.getString("clientId", null);
        String CITY = sp.getString("CITY", null);
        String lat = sp.getString("lat", null);
        String lng = sp.getString("lng", null);
        SharedPreferences.Editor edit = sp.edit();
        // clear takes effect before the puts in the same edit, so the five kept keys survive.
        // userId, accessToken, passportId, appId, logged and any city ids saved by putCityId are
        // removed.
        edit.clear()
                .putString("mobile", mobile)
                .putString("clientId", clientId)
                .putString("CITY", CITY)
                .putString("lat", lat)
                .putString("lng", lng)
                .apply();
    }

    public static int getAppId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        // Falls back to 1 when no appId is stored, the same value as appPlatform used in
        // getPostHeaders.
        return sp.getInt("appId", 1);
    }

    /**
     * 获取请求头
     *
     * @return headers 请求头
     */
    public static Map<String, String> getPostHeaders() {
        Map<String, String> headers = new ArrayMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        // passportId and userId are sent only when above 0, and accessToken and deviceId only when
        // stored. After logout, the headers hold userAgent, platform, platformVersion, appId,
        // version and, if saved, deviceId.
        int passId = sp.getInt("passportId", 0);
        if (passId > 0)
            headers.put("passportId", String.valueOf(passId));
        int usrId = sp.getInt("userId", 0);
        if (usrId > 0)
            headers.put("userId", String.valueOf(usrId));
        String accessToken = sp.getString("accessToken", null);
        if (accessToken != null)
            headers.put("accessToken", accessToken);
        headers.put("userAgent", String.valueOf(getUserAgent()));
        headers.put("platform", String.valueOf(appPlatform));
        headers.put("platformVersion", platformVersion);
        // appId falls back to appPlatform (1) when none is stored.
        headers.put("appId", String.valueOf(sp.getInt("appId", appPlatform)));
        String deviceId = sp.getString("clientId", null);
        if (deviceId != null)
            headers.put("deviceId", deviceId);
        headers.put("version", String.valueOf(SystemUtil.getAppVersionCode(YHAPP.getApp())));
        return headers;
    }

    /**
     * 客户端ID
     *
     * @return client_id
     */
    public static String getClientId() {
        return PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp())
                .getString("clientId", null);
    }

    /**
     * 存入 clientId
     *
     * @param id id
     */
    public static void setClientId(String id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        sp.edit().putString("clientId", id).apply();
    }

    /**
     * 存储用户选择的cityId
     *
     * @param userId 用户id,作为存储的key
     * @param cityId 每次存储只存储最新的cityId
     */
    public static void putCityId(int userId, int cityId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        // The key is the user id as text, so user 42 stores under "42": one entry per user, which
        // logout removes with the rest.
        sp.edit().putInt(String.valueOf(userId), cityId).apply();
    }

    /**
     * 取出用户选择的cityId
     *
     * @param userId 用户id
     * @return cityId
     */
    public static int getCityId(int userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        // Returns 0 when this user has saved no city.
        return sp.getInt(String.valueOf(userId), 0);
    }

    public static int getUserAgent() {
        // Device type code from SystemUtil, sent as the userAgent header.
        return SystemUtil.getdeviceType(YHAPP.getApp());
    }

    /**
     * 获取城市
     */
    public static String getCity() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        return sp.getString("CITY", null);
    }

    /**
     * 存入城市
     */
    public static void setCity(String city) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YHAPP.getApp());
        sp.edit().putString("CITY", city).apply();
    }

}
