/*
 * Paged response of the user's messages, each carrying an id, title, content and creation time as
 * text.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class MyMessage extends BaseModel<List<MyMessage.Message>> {
    public int currentPage;
    public int totalPage;

    public static class Message {
        public String title;       // 标题
        public String content;      // 内容
        public String createTime;   // 时间
        public int id;              // 消息ID
    }
}
