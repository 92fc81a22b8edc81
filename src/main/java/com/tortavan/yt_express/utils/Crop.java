package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.net.Uri;

/**
 * 图片裁剪：交给 android-crop（com.soundcloud.android.crop）的 CropImageActivity 完成。
 * start 以请求码 6709（Crop.REQUEST_CROP）启动，裁剪结果写入 destination，返回 RESULT_OK。
 */
public class Crop {
    private final com.soundcloud.android.crop.Crop crop;

    private Crop(Uri source, Uri destination) {
        crop = com.soundcloud.android.crop.Crop.of(source, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * 裁成正方形
     */
    public Crop asSquare() {
        crop.asSquare();
        return this;
    }

    /**
     * 打开裁剪界面，结果回到 activity 的 onActivityResult（requestCode 6709）
     */
    public void start(Activity activity) {
        crop.start(activity, com.soundcloud.android.crop.Crop.REQUEST_CROP);
    }
}
