/*
 * Compresses one image file in three stages: a bounds-only decode reads the size, a decode with a
 * power-of-two sample size loads a reduced bitmap, and an exact rescale reaches the target before
 * JPEG encoding. Every failure, including running out of memory, is logged and ends in null, and
 * the finally block recycles the bitmaps either way. Instances come only from file(srcPath,
 * destPath) and hold just the two paths.
 */
package com.tortavan.yt_express.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片压缩：把 srcPath 的图片缩小到长边不超过 1280、短边不超过 720 像素，以 JPEG（质量 80）写到 destPath。
 * 原图先整张读入内存再写出，所以 destPath 可以与 srcPath 相同。耗时操作，在工作线程调用。
 */
public class Compressor {
    private static final int MAX_LONG_SIDE = 1280;
    private static final int MAX_SHORT_SIDE = 720;
    private static final int QUALITY = 80;

    private final String srcPath;
    private final String destPath;

    private Compressor(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public static Compressor file(String srcPath, String destPath) {
        return new Compressor(srcPath, destPath);
    }

    /**
     * @return 压缩后的文件（destPath）；失败时为 null，调用者改用原图
     */
    public File compress() {
        Bitmap bitmap = null;
        Bitmap scaled = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // BitmapFactory reports -1 for a file it cannot decode, so an unreadable source ends
            // here.
            if (width <= 0 || height <= 0)
                return null;

            float scale = scale(width, height);
            // 先按 2 的幂次降采样（不低于目标尺寸），再精确缩放
            int sample = 1;
            // Doubles the sample size while half the next step still covers the target. Example:
            // 4000x3000 has scale 0.24 and target 960x720; sample 2 gives 2000x1500, sample 4
            // gives 1000x750, and 8 would give 500, below 960, so the loop stops at 4.
            while (width / (sample * 2) >= width * scale && height / (sample * 2) >= height * scale) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(srcPath, options);
            if (bitmap == null)
                return null;

            // Rounded and kept at least 1 pixel; for 4000x3000 this is 960x720, which the roughly
            // 1000x750 decode is then scaled to.
            int targetW = Math.max(1, Math.round(width * scale));
            int targetH = Math.max(1, Math.round(height * scale));
            if (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH) {
                scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
            } else {
                // An image already within bounds, such as 800x600 with scale 1, is written without
                // a second copy.
                scaled = bitmap;
            }

            File dest = new File(destPath);
            File parent = dest.getParentFile();
            // Returns null when the target folder cannot be created.
            if (parent != null && !parent.exists() && !parent.mkdirs())
                return null;
            OutputStream out = new FileOutputStream(dest);
            boolean written;
            try {
                written = scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            } finally {
                // Closed even if compress throws; an IOException from close falls to the catch
                // below.
                out.close();
            }
            // The file is returned only if the encoder reports success.
            return written ? dest : null;
        } catch (IOException | OutOfMemoryError | RuntimeException e) {
            YLog.e("Compressor", String.valueOf(e));
            return null;
        } finally {
            // When no rescale happened scaled is the same object as bitmap, so it is recycled only
            // once.
            if (scaled != null && scaled != bitmap)
                scaled.recycle();
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * 缩放比例（不放大）：长边不超过 MAX_LONG_SIDE，短边不超过 MAX_SHORT_SIDE
     */
    private static float scale(int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        // Example: 4000x3000 gives min(1280/4000 = 0.32, 720/3000 = 0.24) = 0.24.
        float scale = Math.min((float) MAX_LONG_SIDE / longSide, (float) MAX_SHORT_SIDE / shortSide);
        // Capped at 1, so small images are never enlarged; 800x600 gives min(1.6, 1.2), capped to
        // 1.
        return Math.min(1f, scale);
    }
}
