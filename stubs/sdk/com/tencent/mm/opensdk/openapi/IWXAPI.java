/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk.openapi.IWXAPI): the app's handle on
 * WeChat. The stand-in's (see WXAPIFactory) reports WeChat as not installed.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
