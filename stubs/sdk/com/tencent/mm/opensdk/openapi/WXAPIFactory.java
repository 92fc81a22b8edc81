/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk.openapi.WXAPIFactory). Billing can't be
 * had here: the IWXAPI it makes has no WeChat to talk to, so WeChat is not installed, supports no
 * API and takes no request; registerApp accepts a non-empty app id. No payment ever happens.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NoWeChat();
    }

    private static class NoWeChat implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }
    }
}
