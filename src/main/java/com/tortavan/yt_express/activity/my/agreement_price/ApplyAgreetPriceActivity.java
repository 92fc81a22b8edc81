/*
 * Collects an agreement-price application: a city and district, several text fields and up to four
 * photos, then posts them to the server. Photos come from the camera or the album through a bottom
 * sheet that opens only after a permission check. onActivityResult shows each photo in its
 * ImageView and stores the file path as a view tag keyed by
 * R.layout.activity_apply_agreement_price. On submit, tagged photos are compressed and uploaded to
 * OSS on one background thread while a CountDownLatch waits for them all. Only if no upload failed
 * is the form map, now holding the object keys, posted. currentImgView, photo_path and the two
 * permission request codes are state shared across the click, permission and result callbacks.
 */
package com.tortavan.yt_express.activity.my.agreement_price;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.ChooseCityActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.DiscountApply;
import com.tortavan.yt_express.oss.OSSManager;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.CameraUitl;
import com.tortavan.yt_express.utils.Compressor;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.LoadingDialog;
import com.tortavan.yt_express.utils.MPermission;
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

/**
 * The activity is the single click listener for the city row, the four photo buttons, the
 * bottom sheet buttons and the submit button.
 */
public class ApplyAgreetPriceActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    /*基本信息-start*/
    private TextView tv_city;
    private EditText et_address;
    private EditText et_real_name;
    private EditText et_id_card;
    private EditText et_main_business;
    private EditText et_order_amounts;
    private EditText et_enterprise_name;
    /*基本信息-end*/

    /*照片信息-start*/
    private ImageView iv_keep;
    /**
     * Each photo view carries its chosen file path as a tag under key
     * R.layout.activity_apply_agreement_price, and getImgFile reads that tag back at submit time.
     */
    private ImageView iv_front;
    private ImageView iv_reverse_side;
    private ImageView iv_business_licence;
    /*照片信息-end*/

    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Created on the first submit and reused afterwards; every outcome path (success, failure,
     * error, interruption) cancels it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built once by requestOptions and then shared by all four photo views.
     */
    private RequestOptions options;
    /**
     * Path returned by CameraUitl.takeFromCamera when the camera is launched; it is read back when
     * request code 10 returns.
     */
    private String photo_path;
    /**
     * Single-thread executor created on the first submit that has photos, and shut down in
     * onDestroy.
     */
    private ExecutorService mExe;
    /**
     * The pending compress-and-upload job; a new submit cancels it with interruption before
     * queuing the next one.
     */
    private Future uploadFuture;
    /**
     * OSS tasks of the current upload round; each round replaces the list, and cancelUploadTask
     * empties it.
     */
    private List<OSSAsyncTask> uploadTasks;
    /**
     * The latest application POST; it is cancelled before a new one is sent and destroyed in
     * onDestroy.
     */
    private Call applyDiscountCall;

    /**
     * 当前选择图片的位置（1-4）
     */
    private int currentImgView;

    //权限管理
    private int WRITE_EXTERNAL_STORAGE;
    /**
     * Both fields hold the request codes MPermission returned when each request was made;
     * onRequestPermissionsResult compares against them to tell which prompt was answered.
     */
    private int CAMERA;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_agreement_price);
        findCommonToolbar("申请协议价").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View ll_city = findViewById(R.id.ll_city);
        Utils.getTextView(ll_city, R.id.fuck_caifan, _28);
        tv_city = Utils.getTextView(ll_city, R.id.tv_city, _28);
        // The chosen city comes back in onActivityResult under request code 123, which reads the
        // city and district extras.
        tv_city.setOnClickListener(this);
        et_address = getEditText(R.id.ll_address, "请填写常用地址", "地址", InputType.TYPE_CLASS_TEXT);
        et_real_name = getEditText(R.id.ll_real_name, "请填写身份证一致的名称", "姓名", InputType.TYPE_CLASS_TEXT);
        et_id_card = getEditText(R.id.ll_id_card, "请填写18位有效证件号码", "身份证", InputType.TYPE_CLASS_NUMBER);
        et_main_business = getEditText(R.id.ll_main_business, "请填写您主营的业务", "业务", InputType.TYPE_CLASS_TEXT);
        et_order_amounts = getEditText(R.id.ll_order_amounts, "请填日均发单量", "单量", InputType.TYPE_CLASS_NUMBER);
        // Caps the daily order count at nine characters, so at most 999999999 can be entered.
        et_order_amounts.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        et_enterprise_name = getEditText(R.id.ll_enterprise_name, "请填写企业的名称，限企业用户", "企业", InputType.TYPE_CLASS_TEXT);

        Utils.getTextView(this, R.id.fuck_caifan_1, _28);
        // The index 1-4 becomes the button tag; onClick parses it into currentImgView so the
        // returned photo lands in the matching view.
        iv_keep = getImageView(R.id.ll_keep, "请上传正面手持身份证照", 1);
        iv_front = getImageView(R.id.ll_front, "请上传二代身份证正面照", 2);
        iv_reverse_side = getImageView(R.id.ll_reverse_side, "请上传二代身份证反面照", 3);

        Utils.getTextView(this, R.id.fuck_caifan_2, _28);
        iv_business_licence = getImageView(R.id.ll_business_licence, "请上传公司营业执照\n（限企业用户）", 4);
        Utils.getTextView(this, R.id.btn_submit, _32).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker, so a thread blocked in latch.await falls into its
        // catch branch and returns without posting.
        if (uploadFuture != null) {
            uploadFuture.cancel(true);
            uploadFuture = null;
        }
        if (mExe != null) {
            mExe.shutdown();
            mExe = null;
        }
        cancelUploadTask();
        HttpUtil.destoryCall(applyDiscountCall);
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            mProgressDialog = null;
        }
        mBottomSheetDialog = BottomDialog.closeDialog(mBottomSheetDialog);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the user's answer to a prompt started from onClick; an empty grantResults array
        // counts as a refusal.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBottomSheetDialog();
            } else {
                showToast("缺少读写权限，请往系统设置界面授权" + android.Manifest.permission.WRITE_EXTERNAL_STORAGE + "权限");
            }
        } else if (CAMERA == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photo_path = CameraUitl.takeFromCamera(ApplyAgreetPriceActivity.this);
            } else {
                showToast("缺少拍照权限，请往系统设置界面授权" + android.Manifest.permission.CAMERA + "权限");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_city:
                ChooseCityActivity.startActivity(ApplyAgreetPriceActivity.this);
                break;
            case R.id.btn_get_img://使用拍照/从相册中选取
                // Must run before the permission request, because the bottom sheet and the later
                // result both rely on currentImgView naming the view to fill.
                currentImgView = Integer.parseInt(v.getTag().toString());
                // The album/camera sheet opens only once storage permission is held, either
                // through this listener or later through onRequestPermissionsResult.
                WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(ApplyAgreetPriceActivity.this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions) {
                        showBottomSheetDialog();
                    }
                });

                break;
            case R.id.btn_camera:
                // The sheet is closed first so that it does not stay open behind the camera
                // permission prompt or the camera itself.
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.cancel();
                }
                CAMERA = MPermission.CAMERA(ApplyAgreetPriceActivity.this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions) {
                        photo_path = CameraUitl.takeFromCamera(ApplyAgreetPriceActivity.this);
                    }
                });
                break;
            case R.id.btn_album:
                // 456 is the album request code; onActivityResult turns the returned Uri into a
                // file path with picturePath.
                BottomDialog.closeDialog(mBottomSheetDialog);
                takeFromAlbum(456);
                break;
            case R.id.btn_cancel:
                BottomDialog.closeDialog(mBottomSheetDialog);
                break;
            case R.id.btn_submit:
                submit();
                break;
            default:
                // Any other clicked view loses its listener, so later clicks on it do nothing.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the previous photo, its path tag and the city tags
        // stay as they were.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case CameraUitl.REQ_CAMERA:
                    // Shows the camera file in the view chosen by currentImgView and tags it with
                    // the path; a currentImgView outside 1-4 changes nothing.
                    if (photo_path != null) {
                        switch (currentImgView) {
                            case 1:
                                GlideAPP.load(this, photo_path, requestOptions(iv_keep), iv_keep);
                                iv_keep.setTag(R.layout.activity_apply_agreement_price, photo_path);
                                break;
                            case 2:
                                GlideAPP.load(this, photo_path, requestOptions(iv_front), iv_front);
                                iv_front.setTag(R.layout.activity_apply_agreement_price, photo_path);
                                break;
                            case 3:
                                GlideAPP.load(this, photo_path, requestOptions(iv_reverse_side), iv_reverse_side);
                                iv_reverse_side.setTag(R.layout.activity_apply_agreement_price, photo_path);
                                break;
                            case 4:
                                GlideAPP.load(this, photo_path, requestOptions(iv_business_licence), iv_business_licence);
                                iv_business_licence.setTag(R.layout.activity_apply_agreement_price, photo_path);
                                break;
                        }
                    }
                    break;
                case ChooseCityActivity.REQ_CHOOSE_CITY:
                    if (data != null) {
                        String cityName = data.getStringExtra(ChooseCityActivity.CHOOSE_CITY_NAME);
                        int cityCode = data.getIntExtra(ChooseCityActivity.CHOOSE_CITY_CODE, 0);
                        String districtName = data.getStringExtra(ChooseCityActivity.CHOOSE_DISTRICT_NAME);
                        int districtCode = data.getIntExtra(ChooseCityActivity.CHOOSE_DISTRICT_CODE, 0);
                        // The city code goes in the plain tag and the district code under key
                        // R.id.tv_city; submit requires both to be Integers. A missing extra
                        // defaults to 0.
                        tv_city.setTag(cityCode);
                        tv_city.setTag(R.id.tv_city, districtCode);

                        // For example, city "A" with district "B" displays "A   B", while a null
                        // district leaves just "A".
                        String cityText = "";
                        if (cityName != null) {
                            cityText += cityName;
                        }
                        if (districtName != null) {
                            cityText += "   " + districtName;
                        }
                        tv_city.setText(cityText);
                    }
                    break;
                case 456:
                    // picturePath returns null when the Uri cannot be resolved to a path, and in
                    // that case no view changes.
                    String path = picturePath(data);
                    if (path != null) {
                        switch (currentImgView) {//1-4
                            case 1:
                                GlideAPP.load(this, path, requestOptions(iv_keep), iv_keep);
                                iv_keep.setTag(R.layout.activity_apply_agreement_price, path);
                                break;
                            case 2:
                                GlideAPP.load(this, path, requestOptions(iv_front), iv_front);
                                iv_front.setTag(R.layout.activity_apply_agreement_price, path);
                                break;
                            case 3:
                                GlideAPP.load(this, path, requestOptions(iv_reverse_side), iv_reverse_side);
                                iv_reverse_side.setTag(R.layout.activity_apply_agreement_price, path);
                                break;
                            case 4:
                                GlideAPP.load(this, path, requestOptions(iv_business_licence), iv_business_licence);
                                iv_business_licence.setTag(R.layout.activity_apply_agreement_price, path);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Validates the form and builds the field map, then collects photos and shows the progress
     * dialog. It either posts at once or uploads the photos first and posts from the worker
     * thread.
     */
    private void submit() {

        //日均发单量
        String order_amount = et_order_amounts.getText().toString().trim();
        // Only the order count is checked and trimmed; the other text fields go into the map
        // exactly as typed, even when empty.
        if (TextUtils.isEmpty(order_amount)) {
            et_order_amounts.setError("请填写日均发单量");
            et_order_amounts.requestFocus();
            return;
        }

        Map<String, String> map = new ArrayMap<>();

        //用户id
        map.put("userId", String.valueOf(UserInfo.getUserId()));

        //城市
        Object cityId = tv_city.getTag();
        // The tag is an Integer only after a city result has arrived; before that it is null and
        // submit stops with a toast.
        if (cityId instanceof Integer) {
            map.put("cityId", cityId.toString());
        } else {
            showToast("请选择城市");
            return;
        }

        //区域
        cityId = tv_city.getTag(R.id.tv_city);
        if (cityId instanceof Integer) {
            map.put("districtId", cityId.toString());
        } else {
            showToast("请选择区域");
            return;
        }

        //地址
        map.put("address", et_address.getText().toString());
        //真实名称
        map.put("realName", et_real_name.getText().toString());
        //身份证号码
        map.put("identityCardNo", et_id_card.getText().toString());
        //主营业务
        map.put("business", et_main_business.getText().toString());
        //日均发单量
        map.put("orderQuantity", order_amount);
        //企业名称
        map.put("name", et_enterprise_name.getText().toString());
        //image
        List<Img> path = new ArrayList<>();

        // Only views whose tagged path still points to an existing regular file are added, so
        // between zero and four uploads follow.
        getImgFile(path, iv_keep, "identityCardKeep");
        getImgFile(path, iv_front, "identityCardFront");
        getImgFile(path, iv_reverse_side, "identityCardBack");
        getImgFile(path, iv_business_licence, "businessLicenceUrl");

        if (mProgressDialog == null) {
            mProgressDialog = LoadingDialog.with(this).title("正在提交申请").build();
        }
        mProgressDialog.show();

        // With no photos, the map is posted directly on the UI thread.
        if (path.size() > 0) {
            //单线程池
            if (mExe == null) {
                mExe = Executors.newSingleThreadExecutor();
            }

            // An earlier job that is still running is interrupted, so only the newest round goes
            // on to post.
            if (uploadFuture != null && !uploadFuture.isCancelled()) {
                uploadFuture.cancel(true);
            }

            uploadFuture = mExe.submit(new Runnable() {
                @Override
                public void run() {

                    //压缩图片
                    for (Img img : path) {
                        // Example: for user 7 with a file IMG_1.png under identityCardFront, the
                        // name becomes 7-identityCardFront.png; a file name without a dot, or with
                        // only a leading dot, gets .jpg.
                        String name = img.file.getName();
                        int indexOf = name.lastIndexOf(".");
                        if (indexOf > 0) {
                            img.name += (name.substring(indexOf));
                        } else {
                            img.name += (".jpg");
                        }
                        // The compressed copy is written to the cache dir under img.name; if
                        // compress returns null, the original file is uploaded instead.
                        File file = Compressor.file(img.file.getAbsolutePath(), new File(getCacheDir(), img.name).getAbsolutePath()).compress();
                        if (file != null) {
                            img.file = file;
                        }
                    }

                    // Compression can take a while, so the screen may already be gone; in that
                    // case no upload starts.
                    if (destroyed()) {
                        return;
                    }

                    // Drops any tasks left from an earlier round before this round's list is
                    // created.
                    cancelUploadTask();

                    uploadTasks = new ArrayList<>();
                    //实例化阿里云OSS client
                    OSS ossClient = OSSManager.createOSSClient(getApplicationContext());
                    // The latch starts at one per photo. Each success counts it down once and a
                    // failure drains it to zero, so await returns after all photos succeed or
                    // after the first failure.
                    CountDownLatch latch = new CountDownLatch(path.size());

                    // Stays true unless some failure callback sets it to false.
                    AtomicBoolean flag = new AtomicBoolean(true);

                    for (final Img img : path) {
                        img.objectKey = "images/applydiscount/" + img.name;
                        // The form field named by img.key receives the storage object key rather
                        // than the file, so the server gets the uploaded location.
                        map.put(img.key, img.objectKey);
                        OSSAsyncTask task = OSSManager.upload(ossClient, "yuntao-users-img", img.objectKey, img.file.getAbsolutePath(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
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
                                    text += ("\n" + serviceException.getMessage());
                                }
                                YLog.e("applydiscount", text);
                                flag.getAndSet(false);
                                // Failures can arrive together; locking on the latch keeps their
                                // cancel and drain steps from interleaving.
                                synchronized (latch) {

                                    cancelUploadTask();

                                    //结束上传，通知LOCK
                                    while (latch.getCount() > 0) {
                                        latch.countDown();
                                        YLog.e("applydiscount", ">>>>未完成任务=|||");
                                    }
                                }
                                if (!destroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.cancel();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        synchronized (ApplyAgreetPriceActivity.this) {
                            // a failure or onDestroy may have cancelled the batch meanwhile
                            if (uploadTasks != null) uploadTasks.add(task);
                            else task.cancel();
                        }
                    }

                    //阻塞线程 (上传成功 || 失败)
                    try {
                        // Blocks only this worker thread; the UI thread stays free while the
                        // uploads run.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (!destroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.cancel();
                                    }
                                }
                            });
                        }
                        return;
                    }

                    if (destroyed()) {
                        return;
                    }


                    // When every upload succeeded, the map is posted from this worker thread;
                    // after a failure, the failure callback has already closed the dialog, so only
                    // a toast is shown here.
                    if (flag.get()) {
                        submit(map);
                    } else {
                        showToastUI("图片上传失败");
                    }
                }
            });

        } else {
            submit(map);
        }

    }

    /**
     * Cancels every task of the current round and drops the list; it is called before a new round,
     * on any upload failure and in onDestroy, and does nothing when the list is already null.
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
     * Cancels any earlier call first, so only the latest application request gets a response. On
     * success it opens the success screen with t.object and finishes with RESULT_OK.
     */
    private void submit(Map<String, String> map) {

        HttpUtil.cancelCall(applyDiscountCall);
        applyDiscountCall = HttpUtil.sendPost(UrlConstant.applyDiscount, map, new HTTPCallback<BaseModel<DiscountApply>>() {
            @Override
            protected void onError(int code, @NonNull String msg) {
                // onError shows a fixed network message, while onFailure shows the msg it
                // receives; both stop early once the activity is destroyed.
                YLog.e("applyDiscount", code + ":" + msg);
                if (destroyed()) {
                    return;
                }
                showToast("网络错误");
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                showToast(msg);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            }

            @Override
            protected void onSuccess(BaseModel<DiscountApply> t) {
                if (destroyed()) {
                    return;
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
                AgreementPriceApplySuccessActivity.startActivity(ApplyAgreetPriceActivity.this, t.object);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * One photo to upload. file starts as the picked file and may be swapped for its compressed
     * copy; key is the form field, name is "userId-key" plus an extension, and objectKey is the
     * storage path under images/applydiscount/.
     */
    private static class Img {
        private File file;
        private String key;
        private String objectKey;
        private String name;

        private Img(File file) {
            this.file = file;
        }
    }

    private void getImgFile(List<Img> result, View view, String key) {
        // Reads the path tag set in onActivityResult; a view with no photo has a null tag and adds
        // nothing.
        Object o = view.getTag(R.layout.activity_apply_agreement_price);
        if (o instanceof String) {
            File file = new File(o.toString());
            if (file.exists() && file.isFile()) {
                Img img = new Img(file);
                img.key = key;
                img.name = UserInfo.getUserId() + "-" + key;
                result.add(img);
            }
        }
    }

    /**
     * Reads MediaStore's DATA column from the first row of the query. It returns null for missing
     * data, a null Uri, no row or a query exception, and the cursor is closed on every path.
     */
    private String picturePath(Intent data) {
        if (data == null) {
            return null;
        }
        Uri selectedImage = data.getData();

        if (selectedImage == null) {
            return null;
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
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


    private RequestOptions requestOptions(View v) {
        // Built from the size of the first view it is given; getImageView sizes all four photo
        // views alike.
        if (options == null) {
            options = new RequestOptions()
                    .override(v.getWidth(), v.getHeight())
                    .centerCrop()
                    .error(R.mipmap.img_photo02);
        }
        return options;
    }

    private void takeFromAlbum(int requestCode) {
        // 从相册中取
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Any exception while starting the picker, such as no app handling ACTION_PICK,
            // becomes a toast instead of a crash.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("无法调起系统相册");
        }
    }


    /**
     * Each row layout holds an et_input field and a fuck_caifan label; this sets the field's hint
     * and input type and the label's title.
     */
    private EditText getEditText(int id, String hint, String title, int inputType) {
        View v = findViewById(id);
        EditText editText = Utils.getTextView(v, R.id.et_input, _28);
        editText.setHint(hint);
        editText.setInputType(inputType);

        TextView textView = Utils.getTextView(v, R.id.fuck_caifan, _28);
        textView.setText(title);
        return editText;
    }

    private ImageView getImageView(int id, String text, int index) {
        View view = findViewById(id);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Width and height are both set to Utils.pixel(280), so every photo box is square.
        layoutParams.width = layoutParams.height = Utils.pixel(280);
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();
        TextView btn_get_img = Utils.getTextView(view, R.id.btn_get_img, _32);
        btn_get_img.setTag(index);
        btn_get_img.setOnClickListener(this);
        Utils.getTextView(view, R.id.fuck_caifan, _26).setText(text);
        return imageView;
    }

    private void showBottomSheetDialog() {
        if (mBottomSheetDialog == null) {
            // Created once with this activity as its click listener, so the sheet's buttons reach
            // onClick, and it is reused on every later photo pick.
            mBottomSheetDialog = BottomDialog.createDialog(this, this);
        }
        mBottomSheetDialog.show();
    }
}
