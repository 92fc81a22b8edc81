package com.tortavan.yt_express.model.bean;

public class MsgDetail {
    public int id;                  // 系统消息主键
    public int type;                // 消息类型
    public String title;            // 标题
    public String briefIntroduction;    // 简介
    public String url;                  // 链接
    public String content;              // 内容
    public long createTime;             // 创建时间
    public int status;                  // 消息状态
    public int userId;                  // 接收人id
    public int index;                   // 消息索引
}
