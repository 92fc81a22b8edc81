/*
 * Lets a logged-in user view and edit their nickname, sex and avatar, then save them to the
 * server. The form is filled from intent extras when a "mobile" extra is present, otherwise from a
 * getUserInfo request. Tapping the avatar asks for storage permission and opens a camera/album
 * bottom sheet. The chosen image is copied to a timestamped cache file, cropped square, shown, and
 * its path stored as a view tag. On submit, a tagged image is compressed and uploaded on a worker
 * thread, and its object key is then sent with the updateUser request; onDestroy cancels the
 * dialogs, the upload and both calls.
 */
package com.tortavan.yt_express.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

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
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.oss.OSSManager;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.CameraUitl;
import com.tortavan.yt_express.utils.Compressor;
import com.tortavan.yt_express.utils.Crop;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.LoadingDialog;
import com.tortavan.yt_express.utils.MPermission;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

/**
 * 个人信息
 *
 */
public class PersonalInformationActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private ImageView iv_profile_picture;
    private EditText et_nick_name;
    private EditText et_account;
    private RadioGroup rg_sex;
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Shared by the camera and crop steps: it first holds the camera's output file, then the crop
     * target, which the 6709 result loads and tags.
     */
    private String photo_path;//图片路径
    /**
     * Built once by requestOptions and reused, so its size is fixed by the avatar view's size on
     * first use.
     */
    private RequestOptions options;
    /**
     * Created lazily by preSubmit and reused for every submit; the success, failure and error
     * paths cancel it.
     */
    private ProgressDialog waitingDialog;
    /**
     * Kept so a repeated request can cancel the older one and onDestroy can release it.
     */
    private Call getUserInfoCall;
    private Call updateUserCall;
    /**
     * Upload in flight; each submit cancels the previous task before replacing it.
     */
    private OSSAsyncTask<?> mOSSAsyncTask;
    /**
     * Request codes returned by MPermission, compared in onRequestPermissionsResult to tell which
     * request the system is answering; both are 0 until a request has been made.
     */
    private int CAMERA;
    private int WRITE_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        findCommonToolbar("个人信息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _28);

        iv_profile_picture = findView(R.id.iv_profile_picture);
        ViewGroup.LayoutParams lp = iv_profile_picture.getLayoutParams();
        // Forces the avatar to a square of Utils.pixel(100), the same minimum that requestOptions
        // uses for its override size.
        lp.width = lp.height = Utils.pixel(100);
        iv_profile_picture.setLayoutParams(lp);
        iv_profile_picture.requestLayout();
        iv_profile_picture.setOnClickListener(this);
        Utils.getTextView(this, R.id.fuck_caifan_1, _28);
        et_nick_name = Utils.getTextView(this, R.id.et_nick_name, _28);
        Utils.getTextView(this, R.id.fuck_caifan_2, _28);
        et_account = Utils.getTextView(this, R.id.et_account, _28);
        Utils.getTextView(this, R.id.fuck_caifan_3, _28);
        rg_sex = findView(R.id.rg_sex);
        Utils.getTextView(this, R.id.rb_sex_1, _28);
        Utils.getTextView(this, R.id.rb_sex_2, _28);
        Utils.getTextView(this, R.id.rb_sex_3, _28);
        Utils.getTextView(this, R.id.btn_submit, _28).setOnClickListener(this);
        // Runs after every view is bound, because it writes into them.
        initData();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so it is not left attached to a
        // destroyed activity.
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.cancel();
            }
            waitingDialog = null;
        }
        // Cancels the upload and both HTTP calls; their callbacks also check destroyed() in case
        // one still arrives.
        OSSManager.cancelOSSAsyncTask(mOSSAsyncTask);

        HttpUtil.destoryCall(getUserInfoCall);
        HttpUtil.destoryCall(updateUserCall);
        BottomDialog.closeDialog(mBottomSheetDialog);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_profile_picture:
                // The returned code lets onRequestPermissionsResult match a later answer to this
                // request; onGranted opens the sheet when permission is already held.
                WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(this,
                        new MPermission.OnGrantedListener() {
                            @Override
                            public void onGranted(int requestCode, String[] granted) {
                                showBottomSheetDialog();
                            }
                        });
                break;
            // The sheet is closed first; photo_path becomes the file the camera writes, which
            // onActivityResult reads back under code 10.
            case R.id.btn_camera:
                if (null != mBottomSheetDialog && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.cancel();
                }
                //照相之前需要获取相关权限
                CAMERA = MPermission.CAMERA(this, new MPermission.OnGrantedListener() {
                    @Override
                    public void onGranted(int requestCode, String[] granted) {
                        photo_path = CameraUitl.takeFromCamera(PersonalInformationActivity.this);
                    }
                });

                break;
            case R.id.btn_album:
                if (null != mBottomSheetDialog && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.cancel();
                }
                // The picked image comes back in onActivityResult's non-camera branch, where
                // CameraUitl.pickPath resolves it to a file path.
                CameraUitl.startPickActivity(this);
                break;
            case R.id.btn_cancel:
                if (null != mBottomSheetDialog && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.cancel();
                }
                break;
            case R.id.btn_submit:
                preSubmit(v);
                break;
            default:
                // Any other view that reaches this listener is detached from it.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, and an empty result counts as denied. A grant repeats
        // the action that onGranted would have taken.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast("缺少读写权限，请往系统设置界面授权" + android.Manifest.permission.WRITE_EXTERNAL_STORAGE + "权限");
            } else {
                showBottomSheetDialog();
            }
        } else if (CAMERA == requestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast("缺少拍照权限，请往系统设置界面授权" + android.Manifest.permission.CAMERA + "权限");
            } else {
                photo_path = CameraUitl.takeFromCamera(PersonalInformationActivity.this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, which leaves photo_path and the avatar tag unchanged.
        if (Activity.RESULT_OK == resultCode) {
            // 6709: crop finished
            if (6709 == requestCode) {
                // The path is tagged only when GlideAPP.load returns true, so preSubmit uploads
                // only an image that loaded.
                if (GlideAPP.load(this, photo_path, requestOptions(iv_profile_picture), iv_profile_picture)) {
                    iv_profile_picture.setTag(R.id.iv_profile_picture, photo_path);
                }
            } else {
                String pickPath;
                if (CameraUitl.REQ_CAMERA == requestCode) {
                    pickPath = photo_path;
                } else {
                    pickPath = CameraUitl.pickPath(this, data);
                }
                // The copy gets a nanoTime-based name with the original extension: "IMG_1.jpg"
                // becomes "<nanoTime>.jpg". A name with no dot, or a dot only at index 0 such as
                // ".jpg", gets the timestamp put before the whole name.
                File source = new File(pickPath);
                String oldName = source.getName();
                int dot = oldName.lastIndexOf(".");
                if (dot > 0) {
                    oldName = System.nanoTime() + oldName.substring(dot);
                } else {
                    oldName = System.nanoTime() + oldName;
                }
                File cache = new File(getCacheDir(), oldName);
                Crop.of(Uri.fromFile(source), Uri.fromFile(cache)).asSquare().start(this);
                // photo_path is switched to the crop target only after the crop starts, so the
                // 6709 result loads the cropped file rather than the source.
                photo_path = cache.getAbsolutePath();
            }
        }
    }

    //准备提交资料之前需要验证一些数据
    private void preSubmit(final View btn) {
        // Returns before the dialog is shown or the button is disabled, so nothing needs
        // restoring.
        if (!UserInfo.logged()) {
            showToast("未登录，请先登录");
            return;
        }

        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.with(this).title("正在提交...").build();
        }

        waitingDialog.show();
        btn.setEnabled(false);//注意，回调时要恢复
        Object tag = iv_profile_picture.getTag(R.id.iv_profile_picture);
        //判断是不是选择图片了
        if (tag instanceof String) {
            final String picPath = tag.toString();
            // Compression and upload run off the main thread, which is why this path uses
            // showToastUI.
            new Thread() {
                @Override
                public void run() {
                    String name = new File(picPath).getName();
                    // Compressed into the cache directory under the same file name; a null result
                    // means compression failed, and the original file is uploaded instead.
                    File file = Compressor.file(picPath, new File(getCacheDir(), name).getAbsolutePath()).compress();
                    final String cPatn;
                    if (file == null) {
                        showToastUI("压缩图片失败，将上传原图");
                        cPatn = picPath;
                    } else {
                        cPatn = file.getAbsolutePath();
                    }
                    OSS ossClient = OSSManager.createOSSClient(getApplicationContext());
                    // The key depends only on the user id, so each upload goes to the same object.
                    // The key, not a full URL, is what submit sends as photoUrl.
                    final String objectKey = "images/senderphotourl/" + UserInfo.getUserId() + "-photoUrl.jpg";
                    OSSManager.cancelOSSAsyncTask(mOSSAsyncTask);
                    mOSSAsyncTask = OSSManager.upload(ossClient, "yuntao-users-img", objectKey,
                            cPatn, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

                                @Override
                                public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                                    if (!destroyed()) {
                                        submit(btn, objectKey);
                                    }
                                }

                                @Override
                                public void onFailure(PutObjectRequest putObjectRequest,
                                                      ClientException clientException, ServiceException serviceException) {
                                    // Builds the message from whichever exceptions are present:
                                    // the client message, then a newline and the service message.
                                    // With only a service exception the text starts with "\n".
                                    String msg = "";
                                    if (clientException != null) {
                                        msg = clientException.getMessage();
                                    }
                                    if (serviceException != null) {
                                        msg = msg + "\n" + serviceException.getMessage();
                                    }
                                    YLog.e("userphotourl", msg);
                                    final String finalMsg = msg;
                                    if (!destroyed()) {
                                        // The button and dialog are restored so the user can retry
                                        // after a failed upload.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(finalMsg);
                                                btn.setEnabled(true);
                                                if (waitingDialog != null && waitingDialog.isShowing()) {
                                                    waitingDialog.cancel();
                                                }
                                            }
                                        });
                                    }

                                }
                            });
                }
            }.start();
        } else {
            submit(btn, null);
        }
    }

    /**
     * Sends the form fields, plus photoUrl when the upload succeeded. The name is sent as typed,
     * and an empty name is not checked here.
     */
    private void submit(final View btn, String photoUrl) {
        String name = et_nick_name.getText().toString();
        String sex;
        // Maps the checked radio button to a code: rb_sex_1 gives "1", rb_sex_2 gives "2", and
        // anything else, including no selection, gives "3".
        int checkedRadioButtonId = rg_sex.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.rb_sex_1) {
            sex = "1";
        } else if (checkedRadioButtonId == R.id.rb_sex_2) {
            sex = "2";
        } else {
            sex = "3";
        }

        Map<String, String> params = new ArrayMap<>(6);
        params.put("userId", String.valueOf(UserInfo.getUserId()));
        params.put("name", name);
        params.put("sex", sex);
        if (photoUrl != null) {
            params.put("photoUrl", photoUrl);
        }
        // Cancels any earlier update so only the latest request's callback restores the UI.
        HttpUtil.cancelCall(updateUserCall);
        updateUserCall = HttpUtil.sendPost(UrlConstant.updateUser, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel response) {
                if (!destroyed()) {
                    showToast("修改成功");
                    btn.setEnabled(true);
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.cancel();
                    }
                    // The screen closes only on success; failure and error re-enable the button
                    // and leave the form as it is for another try.
                    finish();
                }
            }

            @Override
            protected void onFailure(int code, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    btn.setEnabled(true);
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.cancel();
                    }
                }
            }

            @Override
            protected void onError(int error, @NonNull String msg) {
                YLog.e("updateUser", error + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    btn.setEnabled(true);
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Each side is at least Utils.pixel(100). For example, a view that is not laid out yet, with
     * width 0, gets the 100-unit size instead of 0. The options are cached, so later size changes
     * are ignored.
     */
    private RequestOptions requestOptions(View view) {
        if (null == options) {
            int dp100 = Utils.pixel(100);
            int width = Math.max(view.getWidth(), dp100);
            int height = Math.max(view.getHeight(), dp100);
            options = new RequestOptions()
                    .override(width, height)
                    .circleCrop()
                    .placeholder(R.mipmap.img_head_portrait)
                    .error(R.mipmap.img_head_portrait);
        }
        return options;
    }

    private void initData() {
        Intent intent = getIntent();
        // A non-null "mobile" extra means the caller passed the whole profile, and no request is
        // made; a missing "sex" extra defaults to 3.
        String mobile = intent.getStringExtra("mobile");
        if (mobile != null) {
            String photoUrl = intent.getStringExtra("photoUrl");
            String name = intent.getStringExtra("name");
            int sex = intent.getIntExtra("sex", 3);
            setTextPhotoUrl(photoUrl, name, sex, mobile);
        } else {
            // Otherwise the profile is fetched, and any earlier fetch is cancelled first.
            HttpUtil.cancelCall(getUserInfoCall);
            getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
                @Override
                protected void onSuccess(BaseModel<UserInfoResult> response) {
                    if (!destroyed()) {
                        setTextPhotoUrl(response.object.photoUrl, response.object.name, response.object.sex, response.object.mobile);
                    }
                }

                @Override
                protected void onFailure(int code, @NonNull String msg) {
                    if (!destroyed()) {
                        showToast(msg);
                    }
                }

                @Override
                protected void onError(int error, @NonNull String msg) {
                    YLog.e("getUserInfo", error + ":" + msg);
                    if (!destroyed()) {
                        showToast("网络异常");
                    }
                }
            });
        }
    }

    /**
     * Null values leave their fields untouched, and the cursor is placed at the end of any text
     * set. The loaded photo is not tagged, so an unchanged avatar is not uploaded again.
     */
    private void setTextPhotoUrl(String photoUrl, String name, int sex, String mobile) {
        if (photoUrl != null) {
            GlideAPP.load(this, photoUrl, requestOptions(iv_profile_picture), iv_profile_picture);
        }
        if (name != null) {
            et_nick_name.setText(name);
            et_nick_name.setSelection(name.length());
        }
        if (mobile != null) {
            et_account.setText(mobile);
            et_account.setSelection(mobile.length());
        }

        // Any sex value other than 1 or 2 selects the third button, matching submit's default of
        // "3".
        if (sex == 1) {
            rg_sex.check(R.id.rb_sex_1);
        } else if (sex == 2) {
            rg_sex.check(R.id.rb_sex_2);
        } else {
            rg_sex.check(R.id.rb_sex_3);
        }
    }

    /**
     * Created once with this activity as its click listener, so btn_camera, btn_album and
     * btn_cancel are handled by onClick.
     */
    private void showBottomSheetDialog() {
        if (null == mBottomSheetDialog) {
            mBottomSheetDialog = BottomDialog.createDialog(this, this);
        }
        mBottomSheetDialog.show();
    }
}
