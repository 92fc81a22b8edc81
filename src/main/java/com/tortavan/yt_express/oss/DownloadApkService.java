/*
 * Downloads an APK through the system DownloadManager and opens the package installer when it
 * finishes. onStartCommand checks the downloadUrl and name extras and makes sure the name stays
 * inside the public Downloads directory before downloadAPK enqueues a Wi-Fi-only request. The
 * service registers a receiver for ACTION_DOWNLOAD_COMPLETE; when its own download completes, the
 * receiver launches the installer on success, clears the state and stops the service. While
 * filePath is non-null, a download is treated as running, and further starts only show a toast.
 */
package com.tortavan.yt_express.oss;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DownloadApkService extends Service {
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue. The receiver compares it with the broadcast's id so it only reacts
     * to this service's download.
     */
    private long downloadId;
    /**
     * Non-null from enqueue until the completion broadcast, which makes it the busy flag checked
     * by downloadAPK.
     */
    private File filePath;
    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible when the system restarts the service, and there are no extras
        // to act on then.
        if (intent == null) {
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        String downloadUrl = intent.getStringExtra("downloadUrl");
        if (downloadUrl == null) {
            Toast.makeText(getApplicationContext(), "下载地址为空", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        String name = intent.getStringExtra("name");
        if (name == null) {
            Toast.makeText(getApplicationContext(), "apk另存地址为空", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        // Rejects names that would resolve outside Downloads, such as one that climbs out with
        // "..".
        if (!isInDownloadDirectory(name)) {
            Toast.makeText(getApplicationContext(), "apk另存地址无效", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        downloadAPK(downloadUrl, name);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 开始下载APK
     */
    private void downloadAPK(String apkUrl, String name) {
        // A second start while a download is pending does not enqueue again; it only shows a
        // toast.
        if (filePath != null) {
            Toast.makeText(getApplicationContext(), "正在下载...", Toast.LENGTH_SHORT).show();
            return;
        }
        // 调用系统的下载服务下载apk，保存到下载目录下的 name 文件
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setAllowedOverRoaming(false);// 漫游网络是否可以下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);// 允许系统下载通知显示
        request.setTitle("发现新版本：" + name);
        request.setDescription(name + "正在下载...");
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(true);
        // Wi-Fi only, so on mobile data the request waits in the queue.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        request.setDestinationUri(Uri.fromFile(filePath));
        downloadManager = ((DownloadManager) getSystemService(Service.DOWNLOAD_SERVICE));
        downloadId = downloadManager.enqueue(request);
        // Drops any earlier receiver before registering a new one, so only one receiver listens
        // for completion.
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // 安装新版本软件
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Falls back to -1 when the extra is missing, which never matches a real
                    // downloadId.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    //在广播中取出下载任务的id
                    query.setFilterById(id);
                    Cursor c = downloadManager.query(query);
                    // moveToFirst is false when the id has no row. The id check skips completions
                    // of other downloads, which leave the state untouched.
                    if (c.moveToFirst() && filePath != null && downloadId == id) {
                        // 下载失败或被取消时不安装
                        if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            Intent intent_ins = new Intent(Intent.ACTION_VIEW);
                            // Needed because the activity is started from a non-activity context.
                            intent_ins.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent_ins.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
                            context.getApplicationContext().startActivity(intent_ins);
                        }
                        downloadManager = null;
                        filePath = null;
                        unregisterReceiver();
                        stopSelf();
                    }
                    c.close();
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        // Unregisters here as well, in case the service is destroyed before the completion
        // broadcast arrives.
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. For example, "a.apk"
     * becomes base/a.apk and passes, while "../a.apk" resolves to the parent directory and fails.
     * The appended separator means a target equal to the directory itself fails too.
     */
    private static boolean isInDownloadDirectory(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Safe to call repeatedly: errors from the platform's unregisterReceiver are logged, and the
     * field is cleared in every case.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                receiver = null;
            }
        }
    }
}
