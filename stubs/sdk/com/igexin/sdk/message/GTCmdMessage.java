/*
 * Stand-in for the push SDK's com.igexin.sdk.message.GTCmdMessage: the result of a push command.
 * The app sends no commands (no tags, aliases), so the stand-in never produces one; it exists for
 * the app's onReceiveCommandResult override.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

    private final String appid;

    public GTCmdMessage(String appid) {
        this.appid = appid;
    }

    public String getAppid() {
        return appid;
    }
}
