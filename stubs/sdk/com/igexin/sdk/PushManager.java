/*
 * Stand-in for the push SDK's com.igexin.sdk.PushManager (the push service is not served).
 * initialize starts the app's push core service, whose life cycle goes to GTServiceManager;
 * registerPushIntentService names the GTIntentService that receives the client id and the
 * messages (see GTIntentService for the intent that delivers a message).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<? extends Service> userServiceClass) {
        Context app = context.getApplicationContext();
        app.startService(new Intent(app, userServiceClass));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentServiceClass) {
        GTServiceManager.getInstance().setIntentService(context.getApplicationContext(), intentServiceClass);
    }
}
