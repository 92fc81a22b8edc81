/*
 * Holds a launch advertisement's image URL and the link it points to.
 */
package com.tortavan.yt_express.model.bean;

// 启动广告图
public class AdvertImg {
    public String imgUrl;
    public String jumpUrl;      // 广告连接
}
