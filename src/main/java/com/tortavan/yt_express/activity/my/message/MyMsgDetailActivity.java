/*
 * Shows one message fetched by its id. startSelft puts the id into the launching intent, and
 * onCreate binds the views, reads that id back and sends a single detail request. Its callbacks
 * fill the title, date, summary, body and optional image, or placeholder text on failure, and
 * onDestroy releases the request.
 */
package com.tortavan.yt_express.activity.my.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.MsgDetail;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.YLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class MyMsgDetailActivity extends BaseActivity {

    private ImageView iv_center;
    private TextView tv_title, tv_time, tv_content_top, tv_content_bottom;
    private Call selectUserNewsDetailsCall;

    /**
     * Callers pass the message id, which onCreate reads back under the same "msgId" extra key.
     */
    public static void startSelft(Activity activity, int msgId) {
        Intent intent = new Intent(activity, MyMsgDetailActivity.class);
        intent.putExtra("msgId", msgId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        findCommonToolbar("我的消息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_title = findView(R.id.tv_title);
        tv_time = findView(R.id.tv_time);
        tv_content_top = findView(R.id.tv_content_top);
        tv_content_bottom = findView(R.id.tv_content_bottom);
        iv_center = findView(R.id.iv_center);

        Map<String, String> map = new ArrayMap<>(2);
        // A missing extra yields id 0, which is still sent as the request's id parameter.
        String msgId = String.valueOf(getIntent().getIntExtra("msgId", 0));
        map.put("id", msgId);
        HttpUtil.cancelCall(selectUserNewsDetailsCall);
        selectUserNewsDetailsCall = HttpUtil.sendGet(UrlConstant.selectUserNewsDetails, map, new HTTPCallback<BaseModel<MsgDetail>>() {
            // One formatter per callback object, shared by onSuccess and onFailure; it keeps only
            // the yyyy-MM-dd date part.
            private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            @Override
            protected void onSuccess(BaseModel<MsgDetail> result) {
                if (!destroyed()){
                    tv_title.setText(result.object.title);
                    // createTime here is a millisecond timestamp passed to Date, unlike the text
                    // timestamps parsed on the list screen.
                    tv_time.setText(sdf.format(new Date(result.object.createTime)));
                    tv_content_top.setText(result.object.briefIntroduction);
                    tv_content_bottom.setText(result.object.content);
                    // Without an image URL the view is made INVISIBLE, so it still takes up its
                    // layout space; onFailure uses GONE instead.
                    if (result.object.url != null){
                        iv_center.setVisibility(View.VISIBLE);
                        GlideAPP.load(MyMsgDetailActivity.this,result.object.url,iv_center);
                    }else {
                        iv_center.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // onError only logs and shows a toast, leaving the views as they were inflated.
                YLog.e("selectUserNewsDetails",errorCode+":"+msg);
                if (!destroyed()) {
                    showToast("网络异常");
                }
            }

            @Override
            public void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()){
                    // On failure the screen is filled with placeholder text and today's date
                    // rather than left blank, and the error code and message are shown in a toast.
                    tv_title.setText("云淘闪递");
                    tv_time.setText(sdf.format(new Date()));
                    tv_content_top.setText("没有消息");
                    iv_center.setVisibility(View.GONE);
                    tv_content_bottom.setText("没有消息");
                    showToast(errorCode+":"+msg);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stores whatever destoryCall returns back into the field before the base class runs its
        // own teardown.
        selectUserNewsDetailsCall = HttpUtil.destoryCall(selectUserNewsDetailsCall);
        super.onDestroy();
    }

}
