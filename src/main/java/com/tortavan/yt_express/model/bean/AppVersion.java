package com.tortavan.yt_express.model.bean;

public class AppVersion {
    public String name;  // 版本名称, 如 2.0
    public String version;  // 版本号, 如 2
    public String versionLog;  // 版本更新日志
    public int forced;  // 是否必须更新,1.强制 0.非强制
    public String downloadUrl;  // 新版APP下载链接
}
