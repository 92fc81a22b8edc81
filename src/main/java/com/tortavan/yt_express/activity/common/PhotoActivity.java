/*
 * Full-screen viewer for one image given by a path. Glide loads it into a zoomable PhotoView with
 * a loading placeholder and an error image. The title shows the file name when the path names an
 * existing local file, and a tap on the image closes the screen.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.widget.photoview.OnViewTapListener;
import com.tortavan.yt_express.widget.photoview.PhotoView;

import java.io.File;

public class PhotoActivity extends BaseActivity {

    public static void startActivity(Activity activity, String path) {
        // Skips the launch when Utils.isDestroyed reports that the calling activity is already
        // gone.
        if (!Utils.isDestroyed(activity)) {
            Intent it = new Intent(activity, PhotoActivity.class);
            it.putExtra("path", path);
            activity.startActivity(it);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        String path = getIntent().getStringExtra("path");
        RequestOptions options = new RequestOptions().centerInside()
                .placeholder(R.mipmap.uni_loading_circle_pic)
                .error(R.mipmap.img_photo02);

        PhotoView imageView= (PhotoView) findViewById(R.id.iv);
        // The path goes to the loader even when it is null or not a local file; only the title
        // depends on the file check below.
        GlideAPP.load(this,path,options,imageView);
        if (path != null) {
            File file = new File(path);
            // For a path that is not an existing file, such as a URL, the title keeps its layout
            // text.
            if (file.exists()) {
                TextView textView = findViewById(R.id.tv_title);
                textView.setText(file.getName());
            }
        }
        imageView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
    }


}
