/*
 * Stand-in for the push SDK's com.igexin.sdk.GTIntentService: the base of the app's receiving
 * service. Like android.app.IntentService it handles each start intent and then stops itself; it
 * does so on the main thread, in onStartCommand. Each intent may carry:
 *   "payload"  (byte[])  a transmit message: onReceiveMessageData(context, GTTransmitMessage)
 *   "pid"      (int)     onReceiveServicePid
 *   "clientid" (String)  onReceiveClientId
 *   "online"   (boolean) onReceiveOnlineState
 * GTServiceManager sends pid, client id and online state; a test (or anything else) delivers a
 * push message with context.startService(new Intent(context, DemoIntentService.class)
 * .putExtra("payload", bytes)).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_PID = "pid";
    static final String EXTRA_CLIENT_ID = "clientid";
    static final String EXTRA_ONLINE = "online";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_PID)) {
                onReceiveServicePid(this, intent.getIntExtra(EXTRA_PID, 0));
            }
            if (intent.hasExtra(EXTRA_CLIENT_ID)) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            }
            if (intent.hasExtra(EXTRA_ONLINE)) {
                onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
            }
            byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
            if (payload != null) {
                onReceiveMessageData(this, new GTTransmitMessage(payload));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
