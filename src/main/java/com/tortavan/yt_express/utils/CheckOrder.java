/*
 * Checks that an order form is complete and turns it into the flat string map of fields for an
 * order request, or returns null after showing a short toast that names the first missing item.
 * One check serves the full order with a sender, a receiver and a distance. The other serves the
 * quick order, where a VIP merchant gives only the receiver's phone and a remark. Both run their
 * own checks, add their receiver fields, and then pass the map to setMommon for the fields they
 * share. All messages go through one reused Toast.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.bean.RequestData;
import com.tortavan.yt_express.model.bean.UserInfoResult;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * 检测下单信息是否完整
 */
public class CheckOrder {

    /**
     * Validates a full order and builds its map. The checks run in a fixed order and stop at the
     * first failure, so the user sees one message at a time. On success the map holds the receiver
     * fields plus the shared fields added by setMommon. On failure it returns null, and a toast is
     * shown only if a toast already exists or the context can make one.
     */
    @Nullable
    public Map<String, String> check(@Nullable Context context, @Nullable RequestData data) {
        if (data == null) {
            showToast(context, "未填写订单信息");
            return null;
        }
        // The sender's name, phone and address must all be non-null, because setMommon reads the
        // sender without any null checks.
        if (data.sender == null || data.sender.name == null || data.sender.tel == null || data.sender.address == null) {
            showToast(context, "发件人信息不能为空");
            return null;
        }
        if (data.recipients == null || data.recipients.name == null || data.recipients.tel == null || data.recipients.address == null) {
            showToast(context, "收件人信息不能为空");
            return null;
        }
        if (data.weight <= 0) {
            showToast(context, "请选择物品重量");
            return null;
        }
        if (data.distance <= 0) {
            showToast(context, "配送距离暂未计算出来，请确保网络正常并重试");
            return null;
        }
        // Team mode 2 needs at least one team id. Because of this, setMommon never joins an empty
        // array.
        if (data.isAppointTeam == 2 && (data.teamIds == null || data.teamIds.length == 0)) {
            showToast(context, "请选择配送团队");
            return null;
        }
        // Only modes 1 and 2 are accepted. Mode 2 with no teams is already caught above, so that
        // case gets the more specific message.
        if (data.isAppointTeam < 1 || data.isAppointTeam > 2) {
            showToast(context, "未能确认配送模式");
            return null;
        }
        Map<String, String> postData = new ArrayMap<>();

        postData.put("receiverName", data.recipients.name);
        postData.put("receiverMobile", data.recipients.tel);
        // The address, POI name and detail address are joined with no separator, and the null
        // parts are skipped. The base address cannot be null here because the receiver check above
        // rejects a null address.
        String receiverAddress = data.recipients.address;
        if (data.recipients.poiName != null) {
            receiverAddress += data.recipients.poiName;
        }
        if (data.recipients.detailAddress != null) {
            receiverAddress += data.recipients.detailAddress;
        }
        postData.put("receiverAddress", receiverAddress);
        postData.put("receiverLongitude", String.valueOf(data.recipients.longitude));
        postData.put("receiverLatitude", String.valueOf(data.recipients.latitude));

        // The distance is divided by 1000 and shown with at most two decimals and no trailing
        // zeros. For example, 2500 becomes "2.5" and 3000 becomes "3".
        postData.put("distance", new DecimalFormat("#.##").format(data.distance / 1000.0));
        setMommon(data, postData);

        return postData;
    }

    /**
     * Validates a quick order for a merchant. telRemark.first is the receiver's phone number and
     * must pass RegUtils.isPhoneNo. telRemark.second is sent as the receive remark. No receiver
     * name, address or distance is checked or sent. It returns null at once, with no toast, when
     * Utils.isDestroyed reports the activity as destroyed.
     */
    @Nullable
    public Map<String, String> check(@Nullable Activity activity, @Nullable RequestData data, @Nullable Pair<String, String> telRemark) {
        if (Utils.isDestroyed(activity)) {
            return null;
        }
        // The merchant's profile is read from the activity's launch Intent, using the app_name
        // string resource as the extra key. It must have been put there under that key.
        UserInfoResult userInfo = activity.getIntent().getParcelableExtra(activity.getString(R.string.app_name));
        if (userInfo == null) {
            showToast(activity, "无法确认商户信息");
            return null;
        }
        // Only a bizType of 2 may use quick ordering.
        if (userInfo.bizType != 2) {
            showToast(activity, "您不是VIP商家，无法快捷下单");
            return null;
        }
        if (data == null || data.sender == null) {
            showToast(activity, "发件人信息不能为空");
            return null;
        }
        if (telRemark == null || !RegUtils.isPhoneNo(telRemark.first)) {
            showToast(activity, "请填写正确的收件人手机号码");
            return null;
        }
        if (data.weight <= 0) {
            showToast(activity, "请选择物品类型");
            return null;
        }
        if (data.isAppointTeam == 2 && (data.teamIds == null || data.teamIds.length == 0)) {
            showToast(activity, "请选择配送团队");
            return null;
        }
        if (data.isAppointTeam < 1 || data.isAppointTeam > 2) {
            showToast(activity, "未能确认配送模式");
            return null;
        }

        Map<String, String> postData = new ArrayMap<>();

        postData.put("receiverMobile", telRemark.first);
        postData.put("receiveRemark", telRemark.second);

        setMommon(data, postData);

        return postData;
    }

    /**
     * Adds the fields that both kinds of order share: the team mode, the order type and times, the
     * sender, and the goods. Callers must have checked the sender and, for mode 2, the team ids
     * first. The coupon id, guaranteed price and order increase are always sent as "0".
     */
    private void setMommon(@NonNull RequestData data, @NonNull Map<String, String> postData) {
        postData.put("isAppointTeam", String.valueOf(data.isAppointTeam));
        if (data.isAppointTeam == 2) {
            StringBuilder teamIds = new StringBuilder();
            // Builds a comma-separated list of ids. For example, [3, 7] first becomes "3,7," and
            // the trailing comma is then removed.
            for (int teamId : data.teamIds) {
                teamIds.append(teamId).append(",");
            }
            if (teamIds.length() > 0) {
                teamIds.deleteCharAt(teamIds.length() - 1);
            }
            postData.put("teamIds", teamIds.toString());
        }

        postData.put("couponId", "0");

        postData.put("orderType", String.valueOf(data.orderType));
        postData.put("pickUpTime", data.pickUpTime);
        postData.put("appointServiceTime", data.appointServiceTime);

        postData.put("senderName", data.sender.name);
        postData.put("senderMobile", data.sender.tel);
        postData.put("thirdDistrictName", data.sender.district);
        postData.put("thirdCityName", data.sender.city);
        postData.put("thirdProvinceName", data.sender.province);
        postData.put("senderLongitude", String.valueOf(data.sender.longitude));
        postData.put("senderLatitude", String.valueOf(data.sender.latitude));
        // The sender address starts empty, so each of its three parts may be null. For example, a
        // null address with the POI "Mall" and the detail "Gate 2" gives "MallGate 2".
        String senderAddress = "";
        if (data.sender.address != null) {
            senderAddress += data.sender.address;
        }
        if (data.sender.poiName != null) {
            senderAddress += data.sender.poiName;
        }
        if (data.sender.detailAddress != null) {
            senderAddress += data.sender.detailAddress;
        }
        postData.put("senderAddress", senderAddress);

        postData.put("itemTypeId", String.valueOf(data.itemTypeId));
        postData.put("weight", String.valueOf(data.weight));
        postData.put("goodsValue", new DecimalFormat("#.##").format(data.goodsValue));
        postData.put("distributionMode", String.valueOf(data.distributionMode));
        postData.put("guaranteedPrice", "0"); //是否保底价
        postData.put("orderIncrease", "0");
    }

    /**
     * One toast is reused by every check on this instance, so a new message replaces the text of
     * the last one instead of stacking up.
     */
    private Toast mToast;

    /**
     * The toast is created only the first time, and only from a live context. Later calls just
     * change its text and show it again, even if the context passed in is null. It is built from
     * the application context, so it does not hold a reference to the activity.
     */
    private void showToast(@Nullable Context context, @Nullable String msg) {
        if (mToast == null) {
            if (context == null || (context instanceof Activity && Utils.isDestroyed((Activity) context)))
                return;
            mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }
}
