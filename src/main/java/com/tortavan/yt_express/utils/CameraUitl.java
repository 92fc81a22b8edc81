/*
 * Launches the system gallery or camera for a result and gives the caller a file path for the
 * image. For the gallery, startPickActivity sends ACTION_PICK with REQ_PICK, and the caller passes
 * the Intent from onActivityResult to pickPath, which queries the content resolver for the file
 * path column. For the camera, takeFromCamera makes a timestamped .jpg path under savePath and
 * asks the camera app to write there. Because that result does not carry the path, the caller must
 * keep the returned string to find the photo. Activity and Fragment overloads repeat the same
 * steps.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUitl {
    /**
     * Computed once when the class loads, from the external storage root at that moment.
     */
    public static final String savePath = Environment.getExternalStorageDirectory() + "/DCIM/yhbs/Camera0";
    /**
     * The caller compares these against the requestCode in onActivityResult to know which flow
     * returned.
     */
    public static final int REQ_PICK = 110;
    public static final int REQ_CAMERA = 10;

    public static String pickPath(Activity activity, Intent data) {
        if (data == null || Utils.isDestroyed(activity)) {
            return null;
        }
        //选择照片的时候会进入到这里
        // 获得图片的uri
        Uri originalUri = data.getData();
        // A result Intent without a data URI gives null rather than a query.
        if (originalUri == null) {
            return null;
        }
        // 获取cursor
        String filePathColumn[] = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(originalUri, filePathColumn, null, null, null);
            // The projection has one column, so index 0 is DATA; an empty cursor fails moveToFirst
            // and falls through to null, and finally still closes the cursor after the early
            // return.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void startPickActivity(Activity activity){
        if (Utils.isDestroyed(activity)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, REQ_PICK);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "无法调起系统相册", Toast.LENGTH_SHORT).show();
        }
    }

    public static void startPickActivity(Fragment fragment){
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            fragment.startActivityForResult(intent, REQ_PICK);
        } catch (Exception e) {
            e.printStackTrace();
            Activity activity = fragment.getActivity();
            // The toast needs a live host activity for its context, so it is skipped when the
            // fragment is detached.
            if (!Utils.isDestroyed(activity)){
                Toast.makeText(activity.getApplicationContext(), "无法调起系统相册", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * @see CameraUitl#takeFromCamera(Activity, int)
     */
    @Nullable
    public static String takeFromCamera(@NonNull Activity activity) {
        return takeFromCamera(activity,REQ_CAMERA);
    }

    @Nullable
    public static String takeFromCamera(@NonNull Activity activity,@IntRange(from = 0,to = 65535) int requestCode) {
        if (Utils.isDestroyed(activity)){
            return null;
        }
        String photo_path = null;
        //Environment.getExternalStorageState() 获取存储状态，MEDIA_MOUNTED 表示外部存储已挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(savePath);
            // When the folder is missing and cannot be created, the photo goes to the storage root
            // instead, so a path is still produced.
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(activity.getApplicationContext(), "没有获取sdCard读写权限", Toast.LENGTH_SHORT).show();
                dir = Environment.getExternalStorageDirectory();
            }
            // Names have one-second resolution, so a capture at 14:05:09 ends in 140509.jpg and
            // two captures in the same second get the same file name.
            photo_path = dir.getAbsolutePath()+File.separator+new SimpleDateFormat( "yyyyMMddHHmmss", Locale.CHINA).format(new Date())+".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photo_path)));
            try {
                if (!Utils.isDestroyed(activity)){
                    activity.startActivityForResult(intent, requestCode);
                }
            }catch (SecurityException e){
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), "没有获取拍照权限，无法拍照", Toast.LENGTH_SHORT).show();
            }
        }else {
            // Any state other than mounted, such as removed or read-only, lands here and returns
            // null.
            Toast.makeText(activity.getApplicationContext(), "SD卡内存不足", Toast.LENGTH_SHORT).show();
        }
        return photo_path;
    }

    /**
     * @see CameraUitl#takeFromCamera(Fragment, int)
     */
    @Nullable
    public static String takeFromCamera(Fragment fragment) {
        return takeFromCamera(fragment,REQ_CAMERA);
    }

    @Nullable
    public static String takeFromCamera(Fragment fragment,@IntRange(from = 0,to = 65535) int requestCode) {
        // A null fragment, or one whose host activity is gone, returns null before touching
        // storage.
        if (fragment == null){
            return null;
        }
        Activity activity = fragment.getActivity();
        if (Utils.isDestroyed(activity)){
            return null;
        }
        String photo_path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(savePath);
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(activity.getApplicationContext(), "没有获取sdCard读写权限", Toast.LENGTH_SHORT).show();
                dir = Environment.getExternalStorageDirectory();
            }
            photo_path = dir.getAbsolutePath()+File.separator+new SimpleDateFormat( "yyyyMMddHHmmss", Locale.CHINA).format(new Date())+".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photo_path)));
            try {
                fragment.startActivityForResult(intent, requestCode);
            }catch (SecurityException e){
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), "没有获取拍照权限，无法拍照", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(activity.getApplicationContext(), "SD卡内存不足", Toast.LENGTH_SHORT).show();
        }
        return photo_path;
    }
}
