/*
 * Stand-in for the push SDK's com.igexin.sdk.GTServiceManager: the push core that runs inside the
 * app's push service (push.PushService passes its life cycle here). There is no push server: the
 * core keeps one client id per app (a random UUID, 32 hex digits, stored in the shared preferences
 * "gt_stand_in") and, once the core service runs and an intent service is registered, hands that
 * intent service its process id, the client id and the online state through
 * context.startService (the extras are those GTIntentService reads).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Process;

import java.util.UUID;

public class GTServiceManager {

    private static final GTServiceManager INSTANCE = new GTServiceManager();

    private Context context;
    private Class<? extends GTIntentService> intentService;
    private String clientId;
    private boolean running;
    /** The intent service that has been told the client id (told once per registered class). */
    private Class<? extends GTIntentService> told;

    private GTServiceManager() {
    }

    public static GTServiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onCreate(Service service) {
        context = service.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("gt_stand_in", Context.MODE_PRIVATE);
        clientId = sp.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("clientid", clientId).apply();
        }
        running = true;
        tellClientId();
    }

    public int onStartCommand(Service service, Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public synchronized void onDestroy() {
        running = false;
        if (intentService != null && told == intentService) {
            context.startService(new Intent(context, intentService)
                    .putExtra(GTIntentService.EXTRA_ONLINE, false));
        }
        told = null;
    }

    synchronized void setIntentService(Context appContext, Class<? extends GTIntentService> cls) {
        if (context == null) {
            context = appContext;
        }
        intentService = cls;
        tellClientId();
    }

    private void tellClientId() {
        if (!running || intentService == null || told == intentService) {
            return;
        }
        told = intentService;
        context.startService(new Intent(context, intentService)
                .putExtra(GTIntentService.EXTRA_PID, Process.myPid())
                .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId)
                .putExtra(GTIntentService.EXTRA_ONLINE, true));
    }
}
