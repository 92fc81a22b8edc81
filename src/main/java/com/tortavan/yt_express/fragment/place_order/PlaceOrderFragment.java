/*
 * Runs a quick-order form for VIP merchants. It loads the user's default sender address, collects
 * the recipient phone, a remark, receipt photos, and an order type and item details returned by
 * child activities, then prices the order and opens payment. All choices build up in the shared
 * `mRequestData`, which is recreated for each view and cleared when the view is destroyed. Each
 * resume calls `getDefault`, which fills the sender and then calls `getBaseWeight`; that sets the
 * base weight and refreshes the displayed total. Item details can only be picked after that chain
 * succeeds. Because network callbacks can arrive after the view is gone, they check `isDestroy`
 * first.
 */
package com.tortavan.yt_express.fragment.place_order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.common.PhotoActivity;
import com.tortavan.yt_express.activity.home_page.PayOrderActivity;
import com.tortavan.yt_express.activity.home_page.SelectItemInfoActivity;
import com.tortavan.yt_express.activity.home_page.SelectOrderTypeActivity;
import com.tortavan.yt_express.activity.my.address_records.AddressRecordsActivity;
import com.tortavan.yt_express.adapter.PhotoAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.CalPrice;
import com.tortavan.yt_express.model.bean.DefaultAddress;
import com.tortavan.yt_express.model.bean.PlaceOrderModel;
import com.tortavan.yt_express.model.bean.RequestData;
import com.tortavan.yt_express.model.bean.TeamModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.CameraUitl;
import com.tortavan.yt_express.utils.MPermission;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Also acts as the click listener for the bottom photo dialog's buttons, because
 * `BottomDialog.createDialog` receives this fragment; `DpOrSpConstant` supplies the
 * `_22`/`_24`/`_28` size constants passed to `Utils.getTextView`.
 */
public class PlaceOrderFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {
    private TextView tv_name, tv_vip, tv_tel, tv_address, tv_order_type, tv_item_information, tv_total;
    private EditText et_phone, et_remark;
    private RequestData mRequestData;
    private Toast mToast;
    private PhotoAdapter adapter;
    private Dialog dialog;
    /**
     * Request codes returned by `MPermission`; both stay -1 until a request is made, so
     * `onRequestPermissionsResult` can tell which answer belongs to which request.
     */
    private int WRITE_EXTERNAL_STORAGE = -1;
    private int CAMERA = -1;
    /**
     * Camera output path from `takeFromCamera`, held until `onActivityResult` receives
     * `REQ_CAMERA` and adds it to the grid.
     */
    private String photo_path;
    /**
     * Kept so each request can be cancelled before it is re-sent and destroyed in `onDestroyView`.
     */
    private Call getDefaultCall, getBaseWeightCall, getTeamCall;
    /**
     * Set true in `onDestroyView`; late HTTP callbacks test it so they do not touch views or the
     * nulled `mRequestData`.
     */
    private boolean isDestroy;
    /**
     * 用户是否已选择过配送模式
     */
    private boolean wasAppointTeamSeted;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset because the same fragment instance can get a new view after an earlier
        // `onDestroyView` set the flag.
        isDestroy = false;

        // A fresh request object per view; `onDestroyView` nulls it and `wasLogout` replaces it.
        mRequestData = new RequestData();

        Utils.getTextView(view, R.id.fuck_caifan, _28);
        tv_name = Utils.getTextView(view, R.id.tv_name, _28);
        tv_vip = Utils.getTextView(view, R.id.tv_vip, _22);
        tv_tel = Utils.getTextView(view, R.id.tv_tel, _24);
        tv_address = Utils.getTextView(view, R.id.tv_address, _24);

        Utils.getTextView(view, R.id.fuck_caifan_1, _28);
        et_phone = Utils.getTextView(view, R.id.et_phone, _28);
        et_remark = Utils.getTextView(view, R.id.et_remark, _28);

        Utils.getTextView(view, R.id.fuck_caifan_2, _28);
        Utils.getTextView(view, R.id.fuck_caifan_3, _22);

        GridView gridView = view.findViewById(R.id.siv);
        adapter = new PhotoAdapter(183.0f, 2, R.mipmap.btn_camera);
        gridView.setAdapter(adapter);
        // Grid items that are `String`s are photo paths; any other item is the trailing camera
        // button (see `saveOrder`).
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof String) {
                    // While a delete button is shown on some photo, a tap only hides it instead of
                    // opening the preview.
                    if (adapter.closeBtnIndex() < 0) {
                        PhotoActivity.startActivity(getActivity(), obj.toString());
                    } else {
                        adapter.resetCloseBtn();
                    }
                } else {
                    // `getLoginUI` returns true when the user is not logged in or is not VIP, and
                    // in both cases it has already shown a prompt.
                    if (getLoginUI()) return;

                    // The returned code is stored so that, if the system asks the user,
                    // `onRequestPermissionsResult` can match the answer and show the same dialog.
                    WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(getActivity(),
                            new MPermission.OnGrantedListener() {
                                @Override
                                public void onGranted(int requestCode, String[] permissions) {
                                    // The dialog is built once and reused until `onDestroyView`
                                    // drops it.
                                    if (dialog == null) {
                                        dialog = BottomDialog.createDialog(getActivity(),
                                                PlaceOrderFragment.this);
                                    }
                                    dialog.show();
                                }
                            });
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean consumed = false;
                // Shows the delete button on a long-pressed item; pressing the item that already
                // shows it returns false, so the event is not consumed.
                if (adapter.getItem(position) != null && adapter.closeBtnIndex() != position) {
                    adapter.setCloseBtnIndex(position);
                    consumed = true;
                }
                return consumed;
            }
        });

        Utils.getTextView(view, R.id.order_type, _28);
        tv_order_type = Utils.getTextView(view, R.id.tv_order_type, _28);

        Utils.getTextView(view, R.id.item_information, _28);
        tv_item_information = Utils.getTextView(view, R.id.tv_item_information, _28);

        Utils.getTextView(view, R.id.total, _28);
        tv_total = Utils.getTextView(view, R.id.tv_total, _28);

        view.findViewById(R.id.btn_modify).setOnClickListener(this);
        tv_order_type.setOnClickListener(this);
        tv_item_information.setOnClickListener(this);

        // =============== footer ==========
        View tv_place_order = Utils.getTextView(view, R.id.tv_place_order, _28);
        // Null-checked because the layout may lack the footer button.
        if (tv_place_order != null) {
            tv_place_order.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes false so no non-VIP dialog pops up when the page is first shown.
        setUserInfo(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up address changes made in `AddressRecordsActivity`
        // after returning from it.
        getDefault();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            // Only the first result is checked, because each request asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (dialog == null) {
                    dialog = BottomDialog.createDialog(getActivity(), this);
                }
                dialog.show();
            } else {
                showToast("没有磁盘读写权限，无法处理图片");
            }
        } else if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photo_path = CameraUitl.takeFromCamera(this);
            } else {
                showToast("没有相机权限，无法拍照");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored entirely; for the camera, `photo_path` then keeps a path
        // that is never added.
        if (resultCode == Activity.RESULT_OK) {
            String path;
            switch (requestCode) {
                case CameraUitl.REQ_CAMERA:// 拍照
                    adapter.addPhoto(photo_path);
                    break;
                case CameraUitl.REQ_PICK:// 相册
                    path = CameraUitl.pickPath(getActivity(), data);
                    adapter.addPhoto(path);
                    break;
                // The order-type extra defaults to 1. Type 2 counts as a booking only with a
                // pickup time: orderType 2 with no `pickUpTime` is still labelled real-time.
                case 2:// 订单类型
                    if (data != null) {
                        mRequestData.orderType = data.getIntExtra("orderType", 1);
                        if (mRequestData.orderType == 2) {
                            mRequestData.pickUpTime = data.getStringExtra("pickUpTime");
                            if (mRequestData.pickUpTime == null) {
                                tv_order_type.setText("实时订单");
                            } else {
                                tv_order_type.setText("预约订单");
                            }
                        } else {
                            tv_order_type.setText("实时订单");
                        }
                        // Stored for every order type, including null when the extra is absent.
                        mRequestData.appointServiceTime = data.getStringExtra("appointServiceTime");
                    } else {
                        showToast("获取数据失败");
                    }
                    break;
                case 3:// 物件信息
                    if (data != null) {
                        // Missing extras fall back to value 0, weight 0, `itemTypeId` 6 and
                        // `distributionMode` 1.
                        mRequestData.goodsValue = data.getDoubleExtra("value", 0D);
                        mRequestData.weight = data.getDoubleExtra("weight", 0D);
                        mRequestData.itemTypeId = data.getIntExtra("itemTypeId", 6);
                        mRequestData.itemTypeName = data.getStringExtra("itemTypeName");
                        mRequestData.distributionMode = data.getIntExtra("distributionMode", 1);
                        mRequestData.distributionModeName = data.getStringExtra("distributionModeName");
                        // A null name or the "其它" (other) type shows the "请选择" (please choose)
                        // placeholder instead of the name.
                        if (mRequestData.itemTypeName == null || mRequestData.itemTypeName.equals("其它")) {
                            tv_item_information.setText("请选择");
                        } else {
                            tv_item_information.setText(mRequestData.itemTypeName);
                        }
                        // Without the extra, the current `isAppointTeam` is kept. Team arrays are
                        // kept only for mode 2 and cleared otherwise, so teams from an earlier
                        // choice are not carried into another mode.
                        mRequestData.isAppointTeam = data.getIntExtra("isAppointTeam", mRequestData.isAppointTeam);
                        if (mRequestData.isAppointTeam == 2) {
                            mRequestData.teamIds = data.getIntArrayExtra("teamIds");
                            mRequestData.teamNames = data.getStringArrayExtra("teamNames");
                        } else {
                            mRequestData.teamIds = null;
                            mRequestData.teamNames = null;
                        }
                        wasAppointTeamSeted = true;
                    } else {
                        showToast("获取数据失败");
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // In-flight calls are stopped and the flag is raised before `mRequestData` is nulled, so
        // any callback that still runs returns early instead of dereferencing it.
        HttpUtil.destoryCall(getDefaultCall);
        HttpUtil.destoryCall(getBaseWeightCall);
        HttpUtil.destoryCall(getTeamCall);
        isDestroy = true;
        mRequestData = null;
        // The dialog holds the activity and this listener, so it is dismissed and released; the
        // next view builds a new one.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Handles both the fragment's own views and the three buttons of the photo dialog.
        switch (v.getId()) {
            case R.id.btn_album:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // The chosen image comes back in `onActivityResult` as `REQ_PICK`.
                CameraUitl.startPickActivity(this);
                break;
            case R.id.btn_cancel:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                break;
            case R.id.btn_camera:
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // Same pattern as storage: the code is kept for `onRequestPermissionsResult`, and
                // the granted path starts the camera directly.
                CAMERA = MPermission.CAMERA(getActivity(),
                        new MPermission.OnGrantedListener() {
                            @Override
                            public void onGranted(int requestCode, String[] permissions) {
                                photo_path = CameraUitl.takeFromCamera(PlaceOrderFragment.this);
                            }
                        });
                break;
            case R.id.btn_modify:// 地址修改
                if(!getLoginUI()){
                    Activity activity = getActivity();
                    if (!Utils.isDestroyed(activity)) {
                        startActivity(new Intent(activity, AddressRecordsActivity.class));
                    }
                }
                break;
            case R.id.tv_order_type:// 订单类型
                if(getLoginUI()) return;
                // Current values are passed so the picker opens with the previous choice.
                SelectOrderTypeActivity.startActivity(this,mRequestData.orderType,
                        mRequestData.pickUpTime, mRequestData.appointServiceTime);
                break;
            case R.id.tv_item_information:// 物件信息
                if(getLoginUI()) return;
                // Requires a sender with a positive base weight. That exists only after
                // `getDefault` and then `getBaseWeight` succeed, and pricing depends on it.
                if (mRequestData == null || mRequestData.sender == null ||
                        mRequestData.sender.baseWeight <= 0D) {
                    showToast("请先填写发件人信息");
                    return;
                }
                SelectItemInfoActivity.startActivity(this,mRequestData);
                break;
            case R.id.tv_place_order:// 提交
                saveOrder();
                break;
            default:
                // Any other view id that reaches this listener has its listener removed.
                v.setOnClickListener(null);
        }
    }

    /**
     * Returns the form to its empty state: a new request object, placeholder sender text, cleared
     * inputs and photos, and default labels. It is called when no user info is found or a request
     * fails with error code 20003.
     */
    private void wasLogout(){
        mRequestData = new RequestData();
        setText(null,null,null);
        et_phone.setText("");
        et_remark.setText("");
        adapter.reset();
        tv_order_type.setText("实时订单");
        tv_item_information.setText("请选择");
        tv_total.setText("");
    }

    /**
     * One `Toast` is reused, so quick successive messages replace each other instead of queuing.
     * It is built on the application context; if the activity is already gone on the first call,
     * nothing is shown.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) {
                return;
            }
            mToast = Toast.makeText(activity.getApplication(), msg,
                    Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * Returns false only when the user is logged in and `checkVIP` passes. A true result means the
     * caller must stop; when not logged in, it also opens `LoginActivity`.
     */
    private boolean getLoginUI() {
        if (UserInfo.logged()) {
            return !checkVIP();
        } else {
            showToast("账号尚未登录，请先登录");
            Activity activity = getActivity();
            if (!Utils.isDestroyed(activity)) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        }
        return true;
    }

    /**
     * 获取首重
     */
    private void getBaseWeight() {
        // Needs the sender's province, city and district, so it does nothing until `getDefault`
        // has filled them.
        if (mRequestData.sender != null) {
            Map<String, String> params = new ArrayMap<>(4);
            params.put("province", mRequestData.sender.province);
            params.put("city", mRequestData.sender.city);
            params.put("district", mRequestData.sender.district);
            // A pending base-weight request is cancelled so an older reply cannot overwrite a
            // newer one.
            HttpUtil.cancelCall(getBaseWeightCall);
            getBaseWeightCall = HttpUtil.sendPost(
                    UrlConstant.getBaseWeight, params, new HTTPCallback<BaseModel<Double>>() {

                        @Override
                        protected void onSuccess(BaseModel<Double> result) {
                            if (mRequestData.sender == null) {
                                mRequestData.sender = new PlaceOrderModel();
                            }
                            // After the base weight is stored, the price is recomputed with no
                            // listener, only to refresh `tv_total`. The weak reference keeps a
                            // pending price request from holding the view.
                            mRequestData.sender.baseWeight = result.object;
                            mRequestData.calQuickPrice(new WeakReference<>(tv_total), null);
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (!isDestroy) {
                                showToast(msg);
                                // Error code 20003 also resets the form, the same handling used by
                                // the other requests in this class.
                                if (errorCode == 20003) {
                                    wasLogout();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 获取默认地址
     */
    private void getDefault() {
        // The previous address request is cancelled first, since every resume sends a new one.
        HttpUtil.cancelCall(getDefaultCall);
        getDefaultCall = HttpUtil.sendPost(
                UrlConstant.getDefault, null,
                new HTTPCallback<BaseModel<DefaultAddress>>() {

                    @Override
                    protected void onSuccess(BaseModel<DefaultAddress> result) {
                        if (!isDestroy) {
                            // No address, or an address whose `isDefault` is not 1, shows the
                            // placeholders and clears the sender. This also blocks item selection
                            // and submission.
                            if (result == null ||
                                    result.object == null || result.object.isDefault != 1) {
                                setText(null, null, null);
                                mRequestData.sender = null;
                                return;
                            }
                            // The displayed address is address plus detail with no separator; for
                            // example, address "A" and a null detail give "A".
                            String full = "";
                            if (result.object.address != null) {
                                full += result.object.address;
                            }
                            if (result.object.detail != null) {
                                full += result.object.detail;
                            }
                            setText(result.object.name, result.object.mobile, full);
                            if (mRequestData.sender == null) {
                                mRequestData.sender = new PlaceOrderModel();
                            }
                            mRequestData.sender.name = result.object.name;
                            mRequestData.sender.tel = result.object.mobile;
                            mRequestData.sender.address = result.object.address;
                            mRequestData.sender.detailAddress = result.object.detail;
                            // Coordinates that fail to parse fall back to -1 for both latitude and
                            // longitude.
                            try {
                                mRequestData.sender.latitude = Double.parseDouble(result.object.latitude);
                                mRequestData.sender.longitude = Double.parseDouble(result.object.longitude);
                            } catch (NumberFormatException e) {
                                mRequestData.sender.latitude = -1D;
                                mRequestData.sender.longitude = -1D;
                                e.printStackTrace();
                            }
                            mRequestData.sender.province = result.object.province;
                            mRequestData.sender.city = result.object.city;
                            mRequestData.sender.district = result.object.district;
                            // Called last because `getBaseWeight` reads the province, city and
                            // district just set.
                            getBaseWeight();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        // Other failures are ignored here, unlike `getBaseWeight`, which toasts
                        // the message.
                        if (!isDestroy && errorCode == 20003) {
                            wasLogout();
                        }
                    }
                });
    }

    /**
     * Copies the profile's `distributionType` into `isAppointTeam` unless the user has already
     * chosen. A null argument makes it read the profile from the activity intent instead.
     */
    private void setDefaultAppointTeam(UserInfoResult userInfoResult) {
        if (wasAppointTeamSeted) {
            return;
        }
        if (userInfoResult == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) {
                return;
            }
            userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        }
        if (userInfoResult != null) {
            mRequestData.isAppointTeam = userInfoResult.distributionType;
        }
    }

    /**
     * @param isPlaceOrderUI 非VIP用户时是否弹出提示
     */
    public void setUserInfo(boolean isPlaceOrderUI) {
        // The user profile is a Parcelable extra on the host activity's intent, keyed by the
        // `app_name` string; every profile check in this class reads it the same way.
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return;
        }
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        // No profile is treated like a logout and the form is reset.
        if (userInfoResult == null) {
            wasLogout();
        } else {
            setDefaultAppointTeam(userInfoResult);
            // `tv_vip` is still null if this is called before the view exists; the team default
            // above is still applied.
            if (tv_vip == null) {
                return;
            }
            Drawable vip;
            String vipName;
            int color;
            // `bizType` 2 gets the orange "VIP商家" (VIP merchant) badge; any other value gets the
            // grey ordinary-member badge and, when `isPlaceOrderUI` is true, the non-VIP dialog.
            if (userInfoResult.bizType == 2) {
                vip = ContextCompat.getDrawable(activity, R.mipmap.icon_member);
                vipName = "VIP商家";
                color = Color.parseColor("#F9841D");
            } else {
                vip = ContextCompat.getDrawable(activity, R.mipmap.icon_ordinarymember);
                vipName = "普通会员";
                color = Color.parseColor("#8C8C8C");
                if (isPlaceOrderUI) {
                    showNotVIPTip(activity);
                }
            }
            tv_vip.setText(vipName);
            tv_vip.setCompoundDrawablesWithIntrinsicBounds(vip, null, null, null);
            tv_vip.setTextColor(color);
        }
    }

    /**
     * Returns true only when a profile exists and its `bizType` is 2, and in that case also
     * applies the default team mode. Every false result has already shown a toast or dialog.
     */
    private boolean checkVIP() {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return false;
        }
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null) {
            showToast("未获取用户信息");
            return false;
        } else if (userInfoResult.bizType != 2) {
            showNotVIPTip(activity);
            return false;
        }
        setDefaultAppointTeam(userInfoResult);
        return true;
    }

    private void showNotVIPTip(Activity activity) {
        // The dialog cannot be cancelled with back or an outside touch; only its button closes it.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage("该功能仅对VIP客户开放，了解详细请咨询当地客服")
                .setIcon(R.drawable.push)
                .setPositiveButton("明白了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }
                )
                .show();
    }

    /**
     * A null argument shows a grey placeholder in that field. Names longer than 16 characters are
     * cut: a 20-character name shows its first 16 characters plus "...". The phone and address are
     * never truncated.
     */
    private void setText(String name, String tel, String address) {
        int color_3 = Color.parseColor("#333333");
        int color_9 = Color.parseColor("#999999");

        if (tv_name != null) {
            if (name == null) {
                name = "请先设置默认发件人信息";
                tv_name.setTextColor(color_9);
            } else {
                if (name.length() > 16) {
                    name = name.substring(0, 16) + "...";
                }
                tv_name.setTextColor(color_3);
            }
            tv_name.setText(name);
        }

        if (tv_tel != null) {
            if (tel == null) {
                tel = "例：13788888888";
                tv_tel.setTextColor(color_9);
            } else {
                tv_tel.setTextColor(color_3);
            }
            tv_tel.setText(tel);
        }

        if (tv_address != null) {
            if (address == null) {
                address = "默认地址信息";
                tv_address.setTextColor(color_9);
            } else {
                tv_address.setTextColor(color_3);
            }
            tv_address.setText(address);
        }
    }

    /**
     * Submission checks in order: activity alive, profile present, VIP, sender set, valid
     * recipient phone, at least one photo. It then joins the photo paths, recomputes the price,
     * fetches teams if needed, and opens `PayOrderActivity`.
     */
    private void saveOrder() {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return;
        }
        UserInfoResult userInfoResult = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
        if (userInfoResult == null) {
            showToast("数据错误，无法确认用户身份");
            return;
        } else if (userInfoResult.bizType != 2) {
            showToast("快捷下单仅限VIP商家使用");
            return;
        }

        if (mRequestData.sender == null) {
            showToast("发件人信息不能为空");
            return;
        }

        // The untrimmed phone text is validated and later passed on as-is, while the remark is
        // trimmed.
        final String tel = et_phone.getText().toString();
        if(!RegUtils.isPhoneNo(tel)){
            showToast("请输入正确的收件人手机号码");
            return;
        }

        final int num = adapter.getCount();
        // The count includes the camera button, so 1 means no photos were added.
        if (num <= 1) {
            showToast("请拍取小票并确保地址清晰");
            return;
        }

        final StringBuilder builder = new StringBuilder();

        // 最后一项是拍照按钮，不计入图片列表
        for (int i = 0; i < num - 1; i++) {
            builder.append(adapter.getItem(i)).append(",");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        // The price is recalculated at submit time, and the result is stored in `calPrice` before
        // payment opens.
        mRequestData.calQuickPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
            @Override
            public void onSuccess(CalPrice result) {
                if(isDestroy) return;
                mRequestData.calPrice = result;
                // Team mode 2 with no teams picked fetches the team list and assigns every
                // returned team to the order.
                if(mRequestData.isAppointTeam == 2 && (mRequestData.teamIds == null || mRequestData.teamIds.length <= 0)){
                    HttpUtil.cancelCall(getTeamCall);
                    getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam, null,new HTTPCallback<BaseModel<List<TeamModel>>>(){

                        @Override
                        protected void onSuccess(BaseModel<List<TeamModel>> result) {
                            if(isDestroy) return;
                            if(result.object == null || result.object.isEmpty()){
                                showToast("指定配送时配送团队不能为空，请修改配送模式!");
                            }else{
                                // `teamIds` and `teamNames` are parallel arrays of the same
                                // length, filled in the server's order.
                                mRequestData.teamIds = new int[result.object.size()];
                                mRequestData.teamNames = new String[mRequestData.teamIds.length];
                                for (int i = 0; i < mRequestData.teamIds.length; i++) {
                                    TeamModel item = result.object.get(i);
                                    mRequestData.teamIds[i] = item.teamId;
                                    mRequestData.teamNames[i] = item.name;
                                }
                                // The recipient phone and the trimmed remark travel together as a
                                // `Pair`, alongside the comma-joined photo paths.
                                PayOrderActivity.startActivity(getActivity(), mRequestData, builder.toString(),
                                        Pair.create(tel, et_remark.getText().toString().trim()));
                            }
                        }

                        // Network errors show a generic message, while server failures show the
                        // server's own message.
                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            if(isDestroy) return;
                            showToast("网络异常");
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (!isDestroy) {
                                showToast(msg);
                                if (errorCode == 20003) {
                                    wasLogout();
                                }
                            }
                        }
                    });
                }else{
                    PayOrderActivity.startActivity(getActivity(), mRequestData, builder.toString(),
                            Pair.create(tel, et_remark.getText().toString().trim()));
                }
            }
        });

    }


}
