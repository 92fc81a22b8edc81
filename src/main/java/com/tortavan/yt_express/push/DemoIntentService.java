/*
 * Receives events from the push SDK's intent service. A message payload is parsed as JSON with
 * title, content, orderId and type. Type 22 gets a notification that opens TakeAwayActivity and
 * plays a sound; every other type opens MainActivity. A payload that fails to parse is still
 * shown, with the raw text as its content. When a new client id arrives, it is stored and the
 * device type is reported to the server.
 */
package com.tortavan.yt_express.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.app.NotificationCompat;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.my.TakeAwayActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        YLog.d("onReceiveServicePid", "pid========" + pid);
    }

    @Override
    public void onReceiveMessageData(final Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // Decoded with the platform's default charset.
        String str = new String(payload);
        YLog.i("onReceiveMessageData", str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");
            int orderId = jsonObject.getInt("orderId");
            int type = jsonObject.getInt("type");
            // Used as both the notification id and the PendingIntent request code, so a newer push
            // with the same id replaces the older one. For example, orderId 0 with type 5 gives id
            // 5, and any later type-5 push without an order replaces it.
            int noId = orderId > 0 ? orderId : type;
            if (type == 22) {
                showTakeAwayNotification(context.getApplicationContext(), noId, title, content);
            }else {
                showNotification(context.getApplicationContext(), noId, title, content);
            }
        } catch (JSONException e) {
            // A missing key or a non-numeric field ends up here. The error message becomes the
            // title, and a random id keeps this notification from replacing others.
            showNotification(context.getApplicationContext(), new Random().nextInt(), e.getMessage(), str);
        }
    }

    private void showNotification(final Context context, final int id, final String title, final String content) {
        // Building and posting happen in a runnable on the main looper rather than on the
        // callback's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, MainActivity.class);
                // With FLAG_UPDATE_CURRENT, an equal request code reuses the existing
                // PendingIntent and updates it instead of creating another one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = createNotification(context, pendingIntent, title, content);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(id, notification);
            }
        });
    }

    private void showTakeAwayNotification(final Context context, final int id, final String title, final String content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, TakeAwayActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = createNotification(context, pendingIntent, title, content);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(id, notification);
                // Called inside the main-looper runnable, so every call to playTakeAwayMsg runs on
                // the main thread, one after another.
                playTakeAwayMsg(context);
            }
        });
    }

    /**
     * Shared by all instances. Non-null from start until playback completes.
     */
    private static volatile MediaPlayer mMediaPlayer;

    private static void playTakeAwayMsg(Context context) {
        // If a clip is already playing, a new takeaway push is only logged, so announcements do
        // not overlap.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            YLog.e("playTakeAwayMsg", "正在播报>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        } else {
            mMediaPlayer = MediaPlayer.create(context, R.raw.waimai);
            // A random tag pairs the start log with its completion log.
            final String msg = UUID.randomUUID().toString();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Releases the player and clears the field, so the next push creates a fresh
                    // player.
                    mediaPlayer.release();
                    mMediaPlayer = null;
                    YLog.i("playTakeAwayMsg", "播报完毕：" + msg);
                }
            });
            mMediaPlayer.start();
            YLog.d("playTakeAwayMsg", "播报开始：" + msg);
        }
    }

    private Notification createNotification(final Context context, final PendingIntent pendingIntent, String title, String content) {
        int iconId = R.drawable.push_small;
        // Default sound and vibration are added. setAutoCancel removes the notification when it is
        // tapped.
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context.getApplicationContext())
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setSmallIcon(iconId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push))
                .setTicker("迅达快送");
        return mBuilder.build();
    }

    @Override
    public void onReceiveClientId(Context context, final String clientId) {
        YLog.e("GTIntentService", "onReceiveClientId -> clientId = " + clientId);
        // The id is stored before the report is sent, whether or not the report succeeds.
        UserInfo.setClientId(clientId);
        Map<String, String> params = new ArrayMap<>(2);
        // The request carries only deviceType. Its outcome is logged and never retried.
        params.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
        HttpUtil.sendPost(UrlConstant.updateDeviceId, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                YLog.d("updateDeviceId", "已上传个推ID=" + clientId);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                YLog.w("updateDeviceId", errorCode + ":" + msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("updateDeviceId", errorCode + ":" + msg);
            }
        });
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        YLog.d("onReceiveOnlineState", "online========" + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        YLog.d("onReceiveCommandResult", "cmdMessage========" + gtCmdMessage.getAppid());
    }
}
