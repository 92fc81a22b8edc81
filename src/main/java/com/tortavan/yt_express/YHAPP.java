/*
 * Keeps the application instance in a static field and tracks every live activity in creation
 * order through lifecycle callbacks. Other code uses this to reach the newest activity, to close
 * everything except the login screen, or to finish all activities and kill the process. At startup
 * a worker thread reads the current process name from /proc. Crash reporting is then set up on the
 * main thread and analytics on the worker thread. Crash upload is enabled only when the process
 * name equals the package name or cannot be read.
 */
package com.tortavan.yt_express;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.tortavan.yt_express.activity.common.LoginActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YHAPP extends Application {

    /**
     * Set in onCreate, so getApp returns null until the framework has created the application.
     */
    private static YHAPP mAPP;

    /**
     * Filled in onActivityCreated and emptied in onActivityDestroyed, so the last element is the
     * most recently created activity still alive, not necessarily the one in front.
     */
    private final List<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initBuglyAndUM because both the posted runnable and the worker pass mAPP
        // as their context.
        mAPP = this;

        initBuglyAndUM();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }
        });
    }

    public static YHAPP getApp() {
        return mAPP;
    }

    public Activity getCurrentActivity(){
        // Returns the newest tracked activity, or null when none is alive; e.g. with [Login, Main,
        // Detail] it returns Detail even if Main was later brought to the front.
        return activityList.size()>0?activityList.get(activityList.size()-1):null;
    }

    public void logout() {
        for (Activity activity : activityList) {
            // Only LoginActivity instances survive a logout; finish just requests closing, and
            // each entry leaves the list later when its destroy callback runs.
            if (!(activity instanceof LoginActivity)) {
                activity.finish();
            }
        }
    }

    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        // The process is killed right after the finish requests, so activities may never reach
        // onDestroy; System.exit only runs if the process is still alive after killProcess
        // returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private void initBuglyAndUM() {
        final String packageName = getPackageName();
        final int myPid = android.os.Process.myPid();
        new Thread() {
            @Override
            public void run() {
                String processName = getProcessName(myPid);
                // A null name from an unreadable cmdline counts as the main process, so upload
                // stays on; a process named like "com.tortavan.yt_express:remote" gets false.
                final boolean loadProcess = (processName == null || processName.equals(packageName));

                // 注册崩溃捕捉程序Bugly
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper only after the process name is known, so the
                        // strategy can carry the upload flag.
                        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mAPP);
                        strategy.setUploadProcess(loadProcess);
                        strategy.setAppChannel("全渠道");
                        strategy.setAppVersion("1.0.0");
                        strategy.setAppPackageName("com.tortavan.yt_express");
                        CrashReport.initCrashReport(mAPP, "YOUR_BUGLY_APP_ID", false, strategy);
                    }
                });

                // 初始化友盟统计
                MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(mAPP,
                        "YOUR_UMENG_APP_KEY", "全渠道", MobclickAgent.EScenarioType.E_UM_NORMAL);
                // Analytics starts on the worker thread without waiting for the posted
                // crash-report setup.
                MobclickAgent.startWithConfigure(config);
                MobclickAgent.enableEncrypt(true);
            }
        }.start();
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it, which also strips the trailing NUL
     * separators the kernel writes, so "pkg\0" becomes "pkg"; returns null on any read failure.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
