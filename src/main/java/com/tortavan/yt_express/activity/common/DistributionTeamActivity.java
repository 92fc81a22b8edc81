/*
 * Shows the user's delivery teams and lets them choose between free grabbing (rb_free) and taking
 * orders only through their teams (rb_order), then returns that choice to the caller as an
 * activity result. When the province, city and district extras are all present, the screen also
 * shows the region, fetches a local contact number, and posts the chosen type to the server before
 * it closes on back. onCreate ends by calling getTeam, and its success, error and failure
 * callbacks each call setCheck. setCheck picks the starting option from the intent's
 * distributionType or, if that is below 1, from the server's user info. finish packs the checked
 * option, and for the order option all loaded team ids and names, into the result Intent.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.TeamModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.utils.Utils;

import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 配送团队
 */
public class DistributionTeamActivity extends BaseActivity implements DpOrSpConstant {
    /**
     * Request code passed to startActivityForResult; callers match it to read the isAppointTeam,
     * teamIds and teamNames extras set in finish.
     */
    public static final int REQ_CODE = 1990;
    /**
     * One pending HTTP call per request type; each is cancelled before it is replaced and
     * destroyed in onDestroy, so a stale callback does not touch this screen.
     */
    private Call getLocalManagerPhoneCall, getUserInfoCall, getTeamCall, setDisTypeCall;
    private RadioGroup rg_grab_type;
    private RadioButton rb_free, rb_order;
    private String provinceName, cityName, districtName;
    /**
     * True only when all three region names arrived in the intent; it decides whether setTeam runs
     * and whether onBackPressed saves the type on the server first.
     */
    private boolean canDisType;
    /**
     * Teams from getTeam; null until that request succeeds. The order option is refused while this
     * is null or empty, and finish copies it into the result.
     */
    private List<TeamModel> data;

    /**
     * A distributionType of 2 preselects order, 1 or more otherwise preselects free, and below 1
     * makes setCheck ask the server. A null region name gives the "指定配送" mode, with no region rows
     * and no save on back.
     */
    public static void startActivity(Activity activity, String provinceName, String cityName, String districtName, int distributionType) {
        Intent intent = new Intent(activity, DistributionTeamActivity.class);
        intent.putExtra("provinceName", provinceName);
        intent.putExtra("cityName", cityName);
        intent.putExtra("districtName", districtName);
        intent.putExtra("distributionType", distributionType);
        activity.startActivityForResult(intent, REQ_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_team);

        Intent intent = getIntent();
        provinceName = intent.getStringExtra("provinceName");
        cityName = intent.getStringExtra("cityName");
        districtName = intent.getStringExtra("districtName");
        String title;
        // The assignment inside the condition keeps the flag for onBackPressed.
        if ((canDisType = (provinceName != null && cityName != null && districtName != null))) {
            title = "配送团队";
            // Runs after the three names are read, because it shows them and sends them in its
            // request.
            setTeam();
        } else {
            title = "指定配送";
        }
        findCommonToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rg_grab_type = findView(R.id.rg_grab_type);
        rb_free = Utils.getTextView(rg_grab_type, R.id.rb_free, _32);
        rb_order = Utils.getTextView(rg_grab_type, R.id.rb_order, _32);
        // Shared by both buttons; it draws the check icon on the chosen button itself and clears
        // it from the other.
        View.OnClickListener listener = new View.OnClickListener() {
            private Drawable drawableChecked;

            @Override
            public void onClick(View v) {
                if (v == rb_free) {
                    setCheck(true);
                } else {
                    // With no teams loaded, a click on order is turned back into free with a
                    // toast, so order can only end up checked when at least one team exists.
                    if (data == null || data.isEmpty()) {
                        setCheck(true);
                        showToast("您暂无配送团队，请咨询当地客服");
                    } else
                        setCheck(false);
                }
            }

            private void setCheck(boolean free) {
                // The icon is loaded on first use and reused for both buttons.
                if (drawableChecked == null)
                    drawableChecked = ContextCompat.getDrawable(getApplicationContext(), R.mipmap.icon_check);
                if (free) {
                    rb_free.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableChecked, null);
                    rb_order.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    rb_free.setChecked(true);
                } else {
                    rb_order.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableChecked, null);
                    rb_free.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    rb_order.setChecked(true);
                }
            }
        };
        rb_free.setOnClickListener(listener);
        rb_order.setOnClickListener(listener);
        // Called last so both listeners exist before the callback's setCheck triggers
        // performClick.
        getTeam();
    }

    /**
     * Sets the starting option by simulating a click, so the listener's rules still apply; for
     * example, an intent value of 2 clicks rb_order, but with an empty team list the listener
     * falls back to free. A missing extra reads as -1 and triggers the server lookup.
     */
    private void setCheck() {
        int distributionType = getIntent().getIntExtra("distributionType", -1);
        if (distributionType < 1) {
            HttpUtil.cancelCall(getUserInfoCall);
            getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
                @Override
                protected void onSuccess(BaseModel<UserInfoResult> result) {
                    if (!destroyed()) {
                        // A server value of 2 means order; any other value selects free.
                        if (result.object.distributionType == 2)
                            rb_order.performClick();
                        else
                            rb_free.performClick();
                    }
                }
            });
        } else if (distributionType == 2) {
            rb_order.performClick();
        } else {
            rb_free.performClick();
        }

    }

    @Override
    public void onBackPressed() {
        // The value sent is "2" when order is checked and "1" otherwise, and the screen closes
        // only after the request answers, whether it succeeds or not.
        if (canDisType) {
            Map<String, String> map = new ArrayMap<>(2);
            map.put("distributionType", rg_grab_type.getCheckedRadioButtonId() == R.id.rb_order ? "2" : "1");
            HttpUtil.cancelCall(setDisTypeCall);
            setDisTypeCall = HttpUtil.sendPost(UrlConstant.setDisType, map, new HTTPCallback<BaseModel>() {
                @Override
                protected void onResponse(BaseModel result) {
                    // If the activity was destroyed meanwhile, finish is called directly inside a
                    // try; otherwise the normal back handling runs, which ends in the overridden
                    // finish.
                    if (destroyed()) {
                        try {
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        DistributionTeamActivity.super.onBackPressed();
                }

                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    // An error is handled like a response, so the screen still closes when the
                    // save fails.
                    onResponse(null);
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK. isAppointTeam is 2 for order, with parallel teamIds and
        // teamNames arrays in list order (two teams with ids 5 and 8 give teamIds [5, 8]), or 1
        // for free. The arrays are left out when the list is empty.
        Intent data = new Intent();
        if (rg_grab_type.getCheckedRadioButtonId() == R.id.rb_order) {
            data.putExtra("isAppointTeam", 2);
            // this.data is needed because the local Intent named data hides the field.
            if (this.data != null) {
                int size = this.data.size();
                if (size > 0) {
                    int[] teamIds = new int[size];
                    String[] teamNames = new String[size];
                    for (int i = 0; i < size; i++) {
                        TeamModel team = this.data.get(i);
                        teamIds[i] = team.teamId;
                        teamNames[i] = team.name;
                    }
                    data.putExtra("teamIds", teamIds);
                    data.putExtra("teamNames", teamNames);
                }
            }
        } else {
            data.putExtra("isAppointTeam", 1);
        }
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(getLocalManagerPhoneCall);
        HttpUtil.destoryCall(getUserInfoCall);
        HttpUtil.destoryCall(getTeamCall);
        HttpUtil.destoryCall(setDisTypeCall);
        super.onDestroy();
    }

    /**
     * On success it stores and lists the teams and opens a team's detail page on tap. In all three
     * outcomes setCheck runs afterwards, so the starting choice is made only once the team data is
     * known.
     */
    private void getTeam() {
        HttpUtil.cancelCall(getTeamCall);
        getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam, null, new HTTPCallback<BaseModel<List<TeamModel>>>() {
            @Override
            protected void onSuccess(BaseModel<List<TeamModel>> result) {
                if (!destroyed()) {
                    ListView lv_teams = findView(R.id.lv_teams);
                    data = result.object;
                    lv_teams.setAdapter(new Adapter(data));
                    lv_teams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The instanceof test also skips a null item.
                            Object obj = parent.getAdapter().getItem(position);
                            if (obj instanceof TeamModel)
                                TeamDetailActivity.StartActivity(DistributionTeamActivity.this, (TeamModel) obj);
                        }
                    });
                    setCheck();
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast("网络异常");
                    setCheck();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    setCheck();
                }
            }
        });
    }

    /**
     * Shows the region rows, fills the district text with the three names joined with no
     * separator, and requests the local contact number for that region.
     */
    private void setTeam() {
        TextView tv;
        if ((tv = Utils.getTextView(DistributionTeamActivity.this, R.id.fuck_caifan, _28)) != null)
            tv.setVisibility(View.VISIBLE);
        View ll_district = findViewById(R.id.ll_district);
        ll_district.setVisibility(View.VISIBLE);
        Utils.getTextView(ll_district, R.id.fuck_caifan_1, _28);
        if ((tv = Utils.getTextView(ll_district, R.id.tv_district, _28)) != null)
            tv.setText(provinceName + cityName + districtName);
        View ll_call_tel = findViewById(R.id.ll_call_tel);
        ll_call_tel.setVisibility(View.VISIBLE);
        Utils.getTextView(ll_call_tel, R.id.fuck_caifan_2, _28);
        if ((tv = Utils.getTextView(DistributionTeamActivity.this, R.id.fuck_caifan_3, _28)) != null)
            tv.setVisibility(View.VISIBLE);
        final TextView tv_call_tel = Utils.getTextView(ll_call_tel, R.id.tv_call_tel, _28);
        if (tv_call_tel != null) {
            // The same three region names are sent as query parameters.
            Map<String, String> getLocalManagerPhoneMap = new ArrayMap<>(4);
            getLocalManagerPhoneMap.put("provinceName", provinceName);
            getLocalManagerPhoneMap.put("cityName", cityName);
            getLocalManagerPhoneMap.put("districtName", districtName);
            HttpUtil.cancelCall(getLocalManagerPhoneCall);
            getLocalManagerPhoneCall = HttpUtil.sendGet(UrlConstant.getLocalManagerPhone, getLocalManagerPhoneMap, new HTTPCallback<BaseModel<String>>() {
                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    // Errors go through onFailure with a fixed message, so both paths show a toast
                    // the same way.
                    onFailure(errorCode, "网络异常");
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (!destroyed())
                        showToast(msg);
                }

                @Override
                protected void onSuccess(BaseModel<String> result) {
                    if (!destroyed()) {
                        // A null number gives a toast; the text then keeps its layout value and
                        // gets no click handler.
                        if (result.object == null)
                            showToast("获取不到客服电话");
                        else {
                            tv_call_tel.setText(result.object);
                            // Tapping opens the dialer with the shown number filled in;
                            // ACTION_DIAL does not place the call itself.
                            tv_call_tel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + ((TextView) v).getText()));
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Each row is a plain TextView built in code that shows the team name and a right arrow.
     * Recycled rows are reused through convertView, so on reuse only the text is set.
     */
    private static class Adapter extends BaseAdapter {
        /**
         * Paddings are computed once per adapter through Utils.pixel.
         */
        private int leftPadding = Utils.pixel(57);
        private int topBottomRightPadding = Utils.pixel(30);
        private List<TeamModel> data;
        /**
         * One LayoutParams object is shared by all rows and created on the first getView.
         */
        private AbsListView.LayoutParams params;

        private Adapter(List<TeamModel> data) {
            this.data = data;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because teams have no stable row id here.
            return position;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public TeamModel getItem(int position) {
            // A null list gives a count of zero, so the list never asks for an item in that case.
            return data == null ? null : data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                Context ctx = parent.getContext();
                TextView textview = new TextView(ctx);
                textview.setTextColor(Color.BLACK);
                // The row text size is _28 in sp.
                textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, _28);
                textview.setPadding(leftPadding, topBottomRightPadding, topBottomRightPadding, topBottomRightPadding);
                if (params == null)
                    params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textview.setLayoutParams(params);
                textview.setBackgroundColor(Color.WHITE);
                textview.setGravity(Gravity.CENTER_VERTICAL);
                textview.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ctx, R.mipmap.icon_right_arrow), null);
                convertView = textview;
            }
            TextView textview = (TextView) convertView;
            // getItem is not null here because getCount is zero when the list is null.
            textview.setText(getItem(position).name);
            return convertView;
        }
    }

}
