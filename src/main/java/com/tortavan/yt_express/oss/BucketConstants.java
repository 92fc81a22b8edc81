/*
 * OSS endpoint, bucket names and object-key prefixes, shared through OSSManager, which implements
 * this interface. With isDebug false, the public bucket names are the ones in use.
 */
package com.tortavan.yt_express.oss;

/**
 * oss 文件桶常量
 */

interface BucketConstants {
    //测试
    boolean isDebug = false;

    /**
     * Read once, when the interface is initialised, from the yt.oss.endpoint system property, with
     * the built-in endpoint as the fallback. OSSManager uses its authority when building the
     * upload Host value.
     */
    String END_POINT = System.getProperty("yt.oss.endpoint", "http://oss-cn-shenzhen.aliyuncs.com");
    String USER_BUCKET_NAME_test = "test-demo-users-img";

    //线上环境(正式环境)
    String USER_BUCKET_NAME_public = "demo-users-img";
    String ORDER_BUCKET_NAME_public = "demo-orders-img";

    //使用环境
    String USER_BUCKET_NAME = isDebug ? USER_BUCKET_NAME_test : USER_BUCKET_NAME_public;

    //文件路径前缀
    String userphotourl = "images/senderphotourl/";//个人头像
    String userfeedback = "images/feedback/";//反馈
    String orderfeedback = "images/orderfeedback/";//订单反馈
    String receiveInvoice = "images/receiveInvoice/";
    String applydiscount = "images/applydiscount/";//申请优惠券


    //测试环境
    String ORDER_BUCKET_NAME_test = "test-demo-orders-img";
    /**
     * Like USER_BUCKET_NAME, this is fixed at compile time by isDebug, so switching buckets means
     * changing isDebug.
     */
    String ORDER_BUCKET_NAME = isDebug ? ORDER_BUCKET_NAME_test : ORDER_BUCKET_NAME_public;
}
