/*
 * Collects a feedback reason, free text, a contact phone and optional photos, then posts them to
 * one of two endpoints chosen by the order status. startActivity only opens the screen for certain
 * statuses. onCreate wires the views and loads the reason list into the RadioGroup through
 * requestData. Photos are added through a storage permission check, a camera/album bottom sheet
 * and onActivityResult, which feed paths into the PhotoAdapter. On submit, any photos are
 * compressed and uploaded to OSS on a single-thread executor that waits on a CountDownLatch before
 * posting the form with the joined object keys. Calls, tasks, the executor and dialogs are kept in
 * fields so that later submits and onDestroy can cancel them.
 */
package com.tortavan.yt_express.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.PhotoActivity;
import com.tortavan.yt_express.adapter.PhotoAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.FBReason;
import com.tortavan.yt_express.oss.OSSManager;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.CameraUitl;
import com.tortavan.yt_express.utils.Compressor;
import com.tortavan.yt_express.utils.LoadingDialog;
import com.tortavan.yt_express.utils.MPermission;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

public class HelpAnFeedbackActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Set from the intent in onCreate, defaulting to 1. The value 1 selects the general path
     * (required phone, users bucket, saveFeedback); any other value selects the order path
     * (optional phone, orders bucket, receiveDeliverFeedback).
     */
    private int orderStatus;
    private BottomSheetDialog mBottomSheetDialog;
    private PhotoAdapter adapter;
    private String photo_path;
    private EditText et_resion;
    private TextView tv_text_count;
    private RadioGroup rg_feedback_reson;
    private EditText et_phone;
    /**
     * Both calls are kept so that a repeated request cancels the earlier one and onDestroy can
     * destroy whichever is still pending.
     */
    private Call submitCall, listReasonCall;
    /**
     * Created on the first submit that has photos. Because it is single-threaded, compress/upload
     * jobs run one after another, and it is shut down in onDestroy.
     */
    private ExecutorService mExe;
    private ProgressDialog progressDialog;
    /**
     * Future of the current compress/upload job. A new submit cancels it with interruption before
     * starting another one.
     */
    private Future uploadTask;
    /**
     * Request code returned by MPermission.CAMERA, matched against the answer in
     * onRequestPermissionsResult.
     */
    private int CAMERA;

    /**
     * Opens general feedback: status 1 with orderId 0, so submit takes the non-order branch.
     */
    public static void startActivity(Activity activity) {
        startActivity(activity, 1, 0);
    }

    /**
     * Does nothing for a destroyed activity. Statuses other than 1, 3, 4, 5 and 6 only show a
     * toast, and the user's mobile from UserInfo is passed along to prefill the phone field.
     */
    public static void startActivity(Activity activity, int orderStatus, int orderId) {
        if (Utils.isDestroyed(activity)) {
            return;
        }
        // only these order states accept feedback
        if (orderStatus == 1
                || orderStatus == 3
                || orderStatus == 4
                || orderStatus == 5
                || orderStatus == 6
        ) {
            Intent intent = new Intent(activity, HelpAnFeedbackActivity.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("orderStatus", orderStatus);
            intent.putExtra("mobile", UserInfo.getMobile());
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "该订单不支持反馈", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_feedback);
        findCommonToolbar("帮助与反馈").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rg_feedback_reson = findView(R.id.rg_feedback_reson);
        GridView gv_picture = findView(R.id.gv_picture);
        gv_picture.setHorizontalSpacing(Utils.pixel(25));
        gv_picture.setVerticalSpacing(Utils.pixel(25));
        Utils.getTextView(this, R.id.fuck_caifan, _28);
        Utils.getTextView(this, R.id.fuck_caifan_1, _28);
        et_resion = Utils.getTextView(this, R.id.et_resion, _22);
        tv_text_count = Utils.getTextView(this, R.id.tv_text_count, _24);
        Utils.getTextView(this, R.id.fuck_caifan_2, _28);
        Utils.getTextView(this, R.id.fuck_caifan_3, _24);
        Utils.getTextView(this, R.id.fuck_caifan_4, _28);
        et_phone = Utils.getTextView(this, R.id.et_phone, _28);
        Utils.getTextView(this, R.id.btn_sure, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        Intent intent = getIntent();
        // A missing extra falls back to 1, so the screen then behaves as general feedback.
        orderStatus = intent.getIntExtra("orderStatus", 1);
        String mobile = intent.getStringExtra("mobile");
        if (mobile != null) {
            et_phone.setText(mobile);
            // Moves the cursor to the end of the prefilled number so typing appends to it.
            et_phone.setSelection(mobile.length());
        }
        // Must run after orderStatus is read, because requestData sends it as a query parameter to
        // pick the reason list.
        requestData();

        et_resion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only updates the counter against 200, e.g. 37 typed characters show "37/200".
                // This watcher does not shorten the text.
                int length = s.length();
                tv_text_count.setText(length + "/200");
            }
        });
        adapter = new PhotoAdapter(212, 4, R.mipmap.icon_addimg);
        gv_picture.setAdapter(adapter);
        gv_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Photo cells hold path Strings and the add cell does not. Tapping a photo opens
                // PhotoActivity, unless some close button is showing; in that case the tap only
                // hides it.
                Object item = adapterView.getAdapter().getItem(index);
                if (item instanceof String) {
                    if (adapter.closeBtnIndex() < 0) {
                        PhotoActivity.startActivity(HelpAnFeedbackActivity.this, item.toString());
                    } else {
                        adapter.resetCloseBtn();
                    }
                } else {
                    // the last cell is the "add picture" button
                    if (adapterView.getAdapter().getCount() - 1 == index) {
                        // The returned request code is kept in WRITE_EXTERNAL_STORAGE so that
                        // onRequestPermissionsResult can recognise the later answer and open the
                        // same picker sheet.
                        WRITE_EXTERNAL_STORAGE = MPermission
                                .WRITE_EXTERNAL_STORAGE(HelpAnFeedbackActivity.this, new MPermission.OnGrantedListener() {
                                    @Override
                                    public void onGranted(int requestCode, String[] permission) {
                                        showBottomSheetDialog();
                                    }
                                });
                    }
                }
            }
        });
        gv_picture.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // A long press on a non-null item that is not already showing its close button
                // moves the close button there and consumes the event. Otherwise it returns false
                // and leaves the event unconsumed.
                if (adapter.getItem(pos) != null && adapter.closeBtnIndex() != pos) {
                    adapter.setCloseBtnIndex(pos);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results add nothing. CameraUitl.REQ_CAMERA is taken as a camera shot whose
        // target path was saved in photo_path before launch; any other OK result is treated as an
        // album pick and its path is read from data.
        if (RESULT_OK == resultCode) {
            String path;
            if (CameraUitl.REQ_CAMERA == requestCode) {
                path = photo_path;
            } else {
                path = CameraUitl.pickPath(this, data);
            }
            adapter.addPhoto(path);
        }
    }

    @Override
    protected void onDestroy() {
        // OSS tasks are cancelled first. The Future is then cancelled with interruption, which
        // wakes the worker from latch.await so it returns without posting.
        cancelUploadTask();
        if (uploadTask != null) {
            if (!uploadTask.isCancelled()) {
                uploadTask.cancel(true);
            }
            uploadTask = null;
        }
        if (mExe != null) {
            if (!mExe.isShutdown()) {
                // shutdown stops new jobs from being accepted but does not itself stop one that is
                // running.
                mExe.shutdown();
            }
            mExe = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
        BottomDialog.closeDialog(mBottomSheetDialog);
        HttpUtil.destoryCall(listReasonCall);
        HttpUtil.destoryCall(submitCall);
        super.onDestroy();
    }

    /**
     * Validates the reason and phone, then builds the parameters, bucket and key prefix for the
     * chosen mode. It then either uploads photos in the background before posting, or posts at
     * once when there are no photos.
     */
    private void submit() {
        String feedbackReason = getFeedbackReason();
        // getFeedbackReason returns null when no button is checked, which includes the case where
        // the reason list never loaded.
        if (TextUtils.isEmpty(feedbackReason)) {
            showToast("请选择反馈原因");
            return;
        }
        Map<String, String> param = new ArrayMap<>(8);
        String BUCKET_NAME;
        String BUCKET_FILE;
        // In general mode the phone is mandatory and must pass RegUtils.isPhoneNo. In order mode
        // it may be empty but is validated when given, and the two modes send different parameter
        // keys.
        if (orderStatus == 1) {
            String user_mobile = et_phone.getText().toString();
            if (!RegUtils.isPhoneNo(user_mobile)) {
                et_phone.setError("联系方式为手机号");
                et_phone.requestFocus();
                return;
            }
            param.put("reason", feedbackReason);
            param.put("contactType", "1");
            param.put("contact", user_mobile);
            String content = et_resion.getText().toString();
            param.put("content", content);
            BUCKET_FILE = "images/feedback/";
            BUCKET_NAME = "example-users-img";
        } else {
            int orderId = getIntent().getIntExtra("orderId", 0);
            param.put("orderId", String.valueOf(orderId));
            param.put("feedbackReason", feedbackReason);
            param.put("feedbackOrderStatus", String.valueOf(orderStatus));
            String remark = et_resion.getText().toString();
            param.put("remark", remark);
            param.put("feedbackUserType", "1");
            String mobile = et_phone.getText().toString();
            if (!TextUtils.isEmpty(mobile)) {
                if (!RegUtils.isPhoneNo(mobile)) {
                    et_phone.setError("手机号码不合法");
                    et_phone.requestFocus();
                    return;
                }
                param.put("mobile", mobile);
            }
            // For example, orderId 42 gives the prefix "images/orderfeedback/42/" on Android,
            // where File.separator is "/".
            BUCKET_FILE = "images/orderfeedback/" + orderId + File.separator;
            BUCKET_NAME = "example-orders-img";
        }

        // The count includes the trailing add cell, so 1 means no photos, and 3 means two photos
        // at indices 0 and 1.
        int size = adapter.getCount();
        if (size > 1) {
            // the last adapter item is the "add picture" button
            List<String> path = new ArrayList<>(size - 1);
            // The paths are copied on the UI thread, so the worker never reads the adapter.
            for (int i = 0; i < (size - 1); i++) {
                path.add(adapter.getItem(i));
            }
            if (progressDialog == null) {
                progressDialog = LoadingDialog.with(this).title("正在提交反馈").build();
            }
            progressDialog.show();
            if (mExe == null) {
                mExe = Executors.newSingleThreadExecutor();
            }
            // A batch that is still running is interrupted, so only the newest batch goes on to
            // post.
            if (uploadTask != null && !uploadTask.isCancelled()) {
                uploadTask.cancel(true);
            }
            final String domain = BUCKET_FILE;
            final String bucketName = BUCKET_NAME;
            uploadTask = mExe.submit(new Runnable() {
                @Override
                public void run() {
                    List<File> files = new ArrayList<>();
                    int i = 0;
                    for (String path_old : path) {
                        // For example, user 7, time T and the third photo give "7-T-2" plus the
                        // source extension, such as ".png". Names with no dot, or only a leading
                        // dot (index 0), get ".jpg" instead.
                        String fileName = UserInfo.getUserId() + "-" + System.currentTimeMillis() + "-" + (i++);
                        File file = new File(path_old);
                        String name = file.getName();
                        int index = name.lastIndexOf(".");
                        if (index > 0) {
                            fileName += name.substring(index);
                        } else {
                            fileName += ".jpg";
                        }
                        File path_new = new File(getCacheDir(), fileName);
                        // When compression returns null, the original file is uploaded, so its
                        // object key uses the original file name instead of the generated one.
                        File fileC = Compressor.file(path_old, path_new.getAbsolutePath()).compress();
                        if (fileC == null) {
                            files.add(file);
                        } else {
                            files.add(fileC);
                        }
                    }
                    // Checked after the slow compression step, so no upload is started for a
                    // closed screen.
                    if (Utils.isDestroyed(HelpAnFeedbackActivity.this)) {
                        return;
                    }
                    final OSS client = OSSManager.createOSSClient(getApplicationContext());
                    // Tasks from any earlier batch are cancelled before the list is replaced by
                    // this batch's tasks.
                    cancelUploadTask();
                    uploadTasks = new ArrayList<>();
                    StringBuilder imageUrl = new StringBuilder();
                    // One count per photo. Each success counts down once, and a failure drains the
                    // rest, so await always returns once every task has either finished or one has
                    // failed.
                    final CountDownLatch latch = new CountDownLatch(path.size());
                    final AtomicBoolean flag = new AtomicBoolean(true);
                    for (File file : files) {
                        String objectKey = domain + file.getName();
                        // Keys are joined with commas, and the trailing comma is removed after
                        // await, e.g. two photos become "pre/a.jpg,pre/b.jpg".
                        imageUrl.append(objectKey).append(",");
                        OSSAsyncTask task = OSSManager.upload(client, bucketName, objectKey, file.getAbsolutePath(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                String text = "";
                                if (clientException != null) {
                                    text += clientException.getMessage();
                                }
                                if (serviceException != null) {
                                    text += "\n" + serviceException.getMessage();
                                }
                                YLog.e("feedback", text);
                                // A false flag tells the waiting worker to skip the post and show
                                // the upload failure toast.
                                flag.getAndSet(false);
                                // one failure aborts the remaining uploads and releases the waiting thread
                                synchronized (latch) {
                                    // Holding the latch's lock makes failure callbacks cancel and
                                    // drain one at a time.
                                    cancelUploadTask();
                                    while (latch.getCount() > 0) {
                                        latch.countDown();
                                        YLog.e("feedback", ">>>>未完成任务=|||");
                                    }
                                }
                                if (!destroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.cancel();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        synchronized (HelpAnFeedbackActivity.this) {
                            // a failure or onDestroy may have cancelled the batch meanwhile
                            if (uploadTasks != null) uploadTasks.add(task);
                            else task.cancel();
                        }
                    }
                    try {
                        // Blocks the executor thread until all uploads succeed or a failure drains
                        // the latch. An interrupt from cancel(true) ends the job without posting.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    imageUrl.deleteCharAt(imageUrl.length() - 1);
                    param.put("imageUrl", imageUrl.toString());
                    if (destroyed()) {
                        return;
                    }
                    // The form is posted with imageUrl only when every upload succeeded. The
                    // failure toast goes through showToastUI because this runs on the executor
                    // thread.
                    if (flag.get()) {
                        submit(param);
                    } else {
                        showToastUI("图片上传失败");
                    }
                }
            });
        } else {
            // With no photos, the form is posted immediately and carries no imageUrl key.
            if (progressDialog == null) {
                progressDialog = LoadingDialog.with(this).title("正在提交反馈").build();
            }
            progressDialog.show();
            submit(param);
        }
    }

    /**
     * OSS tasks of the batch in flight. They are filled by the worker and cleared by
     * cancelUploadTask from the worker, the failure callbacks and onDestroy.
     */
    private List<OSSAsyncTask> uploadTasks;

    /**
     * Cancels every task and drops the list. It does nothing when no batch is in flight, so it can
     * be called repeatedly.
     */
    private synchronized void cancelUploadTask() {
        if (uploadTasks != null) {
            for (OSSAsyncTask task : uploadTasks) {
                task.cancel();
            }
            uploadTasks.clear();
            uploadTasks = null;
        }
    }

    /**
     * The endpoint follows the same orderStatus test that chose the parameter keys in submit().
     * Any earlier post is cancelled first, so only one submission is pending at a time.
     */
    private void submit(Map<String, String> param) {
        if (destroyed()) {
            return;
        }
        String url;
        if (orderStatus == 1) {
            url = UrlConstant.saveFeedback;
        } else {
            url = UrlConstant.receiveDeliverFeedback;
        }
        HttpUtil.cancelCall(submitCall);
        submitCall = HttpUtil.sendPost(url, param, new HTTPCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                // On success the screen finishes, and the progress dialog is dismissed in
                // onDestroy.
                if (!destroyed()) {
                    showToast("反馈成功");
                    finish();
                }
            }

            @Override
            protected void onError(int errCode, @NonNull String msg) {
                YLog.e("submit", errCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int errCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Scans the children instead of asking the group for a checked id, because buttons are checked
     * by hand in RgBtnClickListener. Returns the first checked button's label, or null when none
     * is checked or the list is empty.
     */
    private String getFeedbackReason() {
        RadioGroup rg = rg_feedback_reson;
        int count = rg.getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = rg.getChildAt(i);
            if (childAt instanceof RadioButton) {
                RadioButton btn = (RadioButton) childAt;
                if (btn.isChecked()) {
                    return btn.getText().toString();
                }
            }
        }
        return null;
    }

    private void requestData() {
        // Disabled and emptied before the request so old reasons never show. Success or failure
        // enables the group again.
        rg_feedback_reson.setEnabled(false);
        rg_feedback_reson.removeAllViews();
        Map<String, String> params = new ArrayMap<>(3);
        params.put("type", "1");
        params.put("orderStatus", String.valueOf(orderStatus));
        HttpUtil.cancelCall(listReasonCall);
        listReasonCall = HttpUtil.sendGet(UrlConstant.listReason, params, new HTTPCallback<BaseModel<List<FBReason>>>() {
            private View.OnClickListener RgBtnClickListener;

            @Override
            protected void onSuccess(BaseModel<List<FBReason>> result) {
                if (destroyed()) {
                    return;
                }
                rg_feedback_reson.setEnabled(true);
                if (result != null) {
                    List<FBReason> data = result.object;
                    if (data != null && !data.isEmpty()) {
                        Context context = rg_feedback_reson.getContext();
                        // One params object is shared by every divider, Utils.pixel(1) high.
                        RadioGroup.LayoutParams rlp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Utils.pixel(1));
                        LayoutInflater factory = getLayoutInflater();
                        if (RgBtnClickListener == null) {
                            // buttons are separated by divider views, so exclusivity is handled by hand
                            RgBtnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RadioGroup rg = rg_feedback_reson;
                                    int count = rg.getChildCount();
                                    for (int i = 0; i < count; i++) {
                                        View childAt = rg.getChildAt(i);
                                        if (childAt instanceof RadioButton) {
                                            RadioButton btn = (RadioButton) childAt;
                                            btn.setChecked(btn == v);
                                        }
                                    }
                                }
                            };
                        }
                        // The first reason is pre-checked, so after a non-empty load submit finds
                        // a reason even if the user taps nothing.
                        boolean isFirst = true;
                        // Each reason button is followed by a divider View, so children alternate.
                        // For example, three reasons give six children, and getFeedbackReason
                        // skips the dividers by their type.
                        for (FBReason datum : data) {
                            RadioButton rb = (RadioButton) factory.inflate(R.layout.view_feedback_reson, rg_feedback_reson, false);
                            rb.setText(datum.reason);
                            if (isFirst) {
                                isFirst = false;
                                rb.setChecked(true);
                            }
                            rb.setOnClickListener(RgBtnClickListener);
                            rg_feedback_reson.addView(rb);

                            View view = new View(context);
                            view.setLayoutParams(rlp);
                            view.setBackgroundColor(Color.parseColor("#F5F5F5"));
                            rg_feedback_reson.addView(view);
                        }
                    }
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String errDetail) {
                YLog.e("listReason", errorCode + ":" + errDetail);
                if (!destroyed()) {
                    showToast("网络错误");
                }
            }

            @Override
            public void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    rg_feedback_reson.setEnabled(true);
                    showToast(msg);
                }
            }
        });
    }

    /**
     * The sheet is built once and reused, and each button closes it before acting. Camera goes
     * through the camera permission, storing its request code in CAMERA and the shot path in
     * photo_path for onActivityResult. Album opens the picker directly.
     */
    private void showBottomSheetDialog() {
        if (mBottomSheetDialog == null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BottomDialog.closeDialog(mBottomSheetDialog);
                    switch (v.getId()) {
                        case R.id.btn_camera:
                            CAMERA = MPermission.CAMERA(HelpAnFeedbackActivity.this, new MPermission.OnGrantedListener() {
                                @Override
                                public void onGranted(int requestCode, String[] permission) {
                                    photo_path = CameraUitl.takeFromCamera(HelpAnFeedbackActivity.this);
                                }
                            });
                            break;
                        case R.id.btn_album:
                            CameraUitl.startPickActivity(HelpAnFeedbackActivity.this);
                            break;
                    }
                }
            };
            mBottomSheetDialog = BottomDialog.createDialog(this, listener);
        }
        mBottomSheetDialog.show();
    }

    private int WRITE_EXTERNAL_STORAGE;

    /**
     * Handles late answers for the two stored request codes. A grant repeats the action of the
     * matching onGranted listener, and a denial (or an interrupted request, with empty arrays)
     * shows a toast naming the permission that the request code stands for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBottomSheetDialog();
            } else {
                showToast("缺少读写权限，请往系统设置界面授权" + android.Manifest.permission.WRITE_EXTERNAL_STORAGE + "权限");
            }
        } else if (CAMERA == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photo_path = CameraUitl.takeFromCamera(this);
            } else {
                showToast("缺少拍照权限，请往系统设置界面授权" + android.Manifest.permission.CAMERA + "权限");
            }
        }
    }


}
