/*
 * Lets the user pick an item type, a delivery mode, a declared goods value, a weight and a team
 * option, then returns them to the launching fragment as an activity result. startActivity packs
 * the current order values into extras. onCreate builds the views, and initData fetches both
 * option lists over HTTP into two grids backed by Adapter, preselecting the ids from those extras.
 * The activity's own Intent acts as shared state: onActivityResult writes the team choice into it,
 * and onClick reads it back when saving. Save validates the value, parses the weight back from its
 * label and sets RESULT_OK.
 */
package com.tortavan.yt_express.activity.home_page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.DistributionTeamActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.DistributionMode;
import com.tortavan.yt_express.model.bean.QueryItemType;
import com.tortavan.yt_express.model.bean.RequestData;
import com.tortavan.yt_express.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

// 选择物品信息
public class SelectItemInfoActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    /**
     * Launches this screen from a fragment with request code 3, so the result arrives in that
     * fragment's onActivityResult. Nothing happens if the host activity is already destroyed.
     * baseWeight is sent only when a sender exists; without it, the weight floor read later
     * defaults to 0. Team ids and names are passed only when isAppointTeam is 2.
     */
    public static void startActivity(Fragment fragment, RequestData requestData) {
        Activity activity = fragment.getActivity();
        if (!Utils.isDestroyed(activity)) {
            Intent intent = new Intent(activity, SelectItemInfoActivity.class);
            if (requestData.sender != null) {
                intent.putExtra("baseWeight", requestData.sender.baseWeight);
            }
            intent.putExtra("itemTypeId", requestData.itemTypeId);
            intent.putExtra("distributionMode", requestData.distributionMode);
            intent.putExtra("goodsValue", requestData.goodsValue);
            intent.putExtra("weight", requestData.weight);

            intent.putExtra("isAppointTeam", requestData.isAppointTeam);
            if (requestData.isAppointTeam == 2) {
                intent.putExtra("teamIds", requestData.teamIds);
                intent.putExtra("teamNames", requestData.teamNames);
            }
            fragment.startActivityForResult(intent, 3);
        }
    }

    /**
     * Formats weights with up to two decimals (a dot in every locale) plus a KG suffix, e.g. 2.5
     * becomes "2.5KG". The label text it produces is parsed back elsewhere by dropping its last two
     * characters.
     */
    private DecimalFormat decimalFormat_kg;
    private TextView tv_weight_unit, tv_team;
    private EditText et_item_value;
    private GridView gv_item_type, gv_send_way;
    /**
     * Kept so the requests can be cancelled before a re-query and on destroy.
     */
    private Call queryItemTypeCall, queryDistributionModeCall;

    public SelectItemInfoActivity() {
        decimalFormat_kg = new DecimalFormat("#.##KG", DecimalFormatSymbols.getInstance(Locale.US));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_info);
        findCommonToolbar("配送信息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Utils.getTextView(this, R.id.tv_item_type, _26);
        Utils.getTextView(this, R.id.tv_send_way, _26);

        int spacing = Utils.pixel(3);
        gv_item_type = findView(R.id.gv_item_type);
        gv_item_type.setHorizontalSpacing(spacing);
        gv_item_type.setVerticalSpacing(spacing);
        gv_send_way = findView(R.id.gv_send_way);
        gv_send_way.setHorizontalSpacing(spacing);
        gv_send_way.setVerticalSpacing(spacing);

        // Shared by both grids. A tap stores the position in that grid's own Adapter and redraws
        // it, so each grid keeps one selection independently of the other.
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                android.widget.Adapter adapter = parent.getAdapter();
                if (adapter instanceof Adapter) {
                    Adapter gridAdapter = (Adapter) adapter;
                    gridAdapter.checkPosition = position;
                    gridAdapter.notifyDataSetChanged();
                }
            }
        };
        gv_item_type.setOnItemClickListener(onItemClickListener);
        gv_send_way.setOnItemClickListener(onItemClickListener);
        // Fixed grid heights of 87*3 and 67*3 passed through Utils.pixel; requestLayout applies
        // the changed layout params.
        gv_item_type.getLayoutParams().height = Utils.pixel(87 * 3);
        gv_item_type.requestLayout();
        gv_send_way.getLayoutParams().height = Utils.pixel(67 * 3);
        gv_send_way.requestLayout();

        Utils.getTextView(this, R.id.value, _28);
        Utils.getTextView(this, R.id.item_value, _28);

        et_item_value = Utils.getTextView(this, R.id.et_item_value, _28);
        if (et_item_value != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) et_item_value.getLayoutParams();
            layoutParams.rightMargin = Utils.pixel(20);
            et_item_value.requestLayout();

            // A value of 0 or less leaves the field empty here; initData later writes the
            // formatted value into the same field regardless.
            double goodsValue = getIntent().getDoubleExtra("goodsValue", 0);
            if (goodsValue > 0) {
                et_item_value.setText(String.valueOf(goodsValue));
                et_item_value.setSelection(et_item_value.getText().length());
            }
        }

        Utils.getTextView(this, R.id.weight, _28);
        tv_weight_unit = Utils.getTextView(this, R.id.tv_weight_unit, _28);

        tv_team = Utils.getTextView(this, R.id.tv_team, _28);
        if (tv_team != null) tv_team.setOnClickListener(this);

        findViewById(R.id.ib_weight_reduce).setOnClickListener(this);
        findViewById(R.id.ib_weight_plus).setOnClickListener(this);

        TextView btn_save = Utils.getTextView(this, R.id.btn_save, _32);
        if (btn_save != null) btn_save.setOnClickListener(this);

        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancels both pending requests before the activity goes away. The callbacks also check
        // destroyed() in case a response is already being delivered.
        HttpUtil.destoryCall(queryItemTypeCall);
        HttpUtil.destoryCall(queryDistributionModeCall);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the team-selection result under DistributionTeamActivity.REQ_CODE. The choice is
        // written into this activity's own Intent rather than a field, because onClick reads
        // isAppointTeam, teamIds and teamNames from getIntent() both when saving and when
        // reopening the team screen. A result without data changes nothing.
        if (requestCode == DistributionTeamActivity.REQ_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                int isAppointTeam = data.getIntExtra("isAppointTeam", 1);
                Intent intent = getIntent();
                intent.putExtra("isAppointTeam", isAppointTeam);
                if (isAppointTeam == 2) {
                    tv_team.setText("指定配送");
                    int[] teamIds = data.getIntArrayExtra("teamIds");
                    String[] teamNames = data.getStringArrayExtra("teamNames");
                    intent.putExtra("teamIds", teamIds);
                    intent.putExtra("teamNames", teamNames);
                } else {
                    tv_team.setText("自由抢单");
                    // Drops the arrays so the Intent holds team lists only while isAppointTeam is
                    // 2.
                    intent.removeExtra("teamIds");
                    intent.removeExtra("teamNames");
                }
            }
        }
    }

    /**
     * Starts both option queries with the same paging map. It then fills the weight, value and
     * team labels from the extras right away, without waiting. The grids stay without adapters
     * until their responses arrive.
     */
    private void initData() {
        Map<String, String> map = new ArrayMap<>(3);
        map.put("pageNo", "1");
        // Integer.MAX_VALUE as the page size asks for every entry in the first page.
        map.put("pageSize", String.valueOf(Integer.MAX_VALUE));

        // 查询物品类型接口
        HttpUtil.cancelCall(queryItemTypeCall);
        queryItemTypeCall = HttpUtil.sendGet(UrlConstant.queryItemType, map, new HTTPCallback<BaseModel<List<QueryItemType>>>() {
            @Override
            protected void onSuccess(BaseModel<List<QueryItemType>> entity) {
                // Returns early once the activity is gone, so a late response never touches its
                // views.
                if (destroyed()) return;
                List<QueryItemType> array = entity.object;
                // A missing or empty list leaves the grid without an adapter; checkPosition then
                // returns null on save, and the select-type prompt is shown.
                if (array == null || array.isEmpty()) return;
                List<Data> data = new ArrayList<>();
                for (QueryItemType type : array) {
                    Data d;
                    // Ids 1 to 5 get their own icon pair. Id 6 and any unknown id fall back to the
                    // "other" icons, but the server id and name are still kept.
                    switch (type.itemTypeId) {
                        case 1:
                            d = new Data(R.mipmap.icon_cake, R.mipmap.icon_cake_sel);
                            break;
                        case 2:
                            d = new Data(R.mipmap.icon_file, R.mipmap.icon_file_sel);
                            break;
                        case 3:
                            d = new Data(R.mipmap.icon_fresh, R.mipmap.icon_fresh_sel);
                            break;
                        case 4:
                            d = new Data(R.mipmap.icon_cigarette, R.mipmap.icon_cigarette_sel);
                            break;
                        case 5:
                            d = new Data(R.mipmap.icon_large_sized, R.mipmap.icon_large_sized_sel);
                            break;
                        case 6:
                        default:
                            d = new Data(R.mipmap.icon_other, R.mipmap.icon_other_sel);
                            break;
                    }
                    d.setIdName(type.itemTypeId, type.itemTypeName);
                    data.add(d);
                }
                // false selects the stacked cell: icon above the text, in taller cells.
                Adapter adapter = new Adapter(data, false);
                // Preselects the cell matching the incoming itemTypeId (default 6). If none
                // matches, checkPosition stays 0, so the first cell is selected.
                int itemTypeId = getIntent().getIntExtra("itemTypeId", 6);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).id == itemTypeId) {
                        adapter.checkPosition = i;
                        break;
                    }
                }
                gv_item_type.setAdapter(adapter);
            }

            @Override
            protected void onFailure(int code, @NonNull String error_msg) {
                if (destroyed()) return;
                showToast(error_msg);
            }

            @Override
            protected void onError(int code, @NonNull String error_msg) {
                // Network errors go through onFailure with a fixed message, so the destroyed()
                // check there covers both paths.
                onFailure(code, "网络异常");
            }
        });

        // 查询配送方式类型接口
        HttpUtil.cancelCall(queryDistributionModeCall);
        queryDistributionModeCall = HttpUtil.sendGet(UrlConstant.queryDistributionMode, map, new HTTPCallback<BaseModel<List<DistributionMode>>>() {
            @Override
            protected void onSuccess(BaseModel<List<DistributionMode>> entity) {
                if (destroyed()) return;
                List<DistributionMode> array = entity.object;
                if (array == null || array.isEmpty()) return;
                List<Data> data = new ArrayList<>();
                for (DistributionMode type : array) {
                    Data d;
                    // Mode 1 and any unknown mode share the "unlimited" icon pair.
                    switch (type.iType) {
                        case 2:
                            d = new Data(R.mipmap.icon_bicycle, R.mipmap.icon_bicycle_sel);
                            break;
                        case 4:
                            d = new Data(R.mipmap.icon_selfdrive, R.mipmap.icon_selfdrive_sel);
                            break;
                        case 5:
                            d = new Data(R.mipmap.icon_bus, R.mipmap.icon_bus_sel);
                            break;
                        case 6:
                            d = new Data(R.mipmap.icon_motorcycle, R.mipmap.icon_motorcycle_sel);
                            break;
                        case 3:
                            d = new Data(R.mipmap.icon_electromobile, R.mipmap.icon_electromobile_sel);
                            break;
                        case 1:
                        default:
                            d = new Data(R.mipmap.icon_unlimited, R.mipmap.icon_unlimited_sel);
                            break;
                    }
                    d.setIdName(type.iType, type.name);
                    data.add(d);
                }
                // true puts the icon left of the text, in shorter cells.
                Adapter adapter = new Adapter(data, true);
                // Same preselection as above, matching distributionMode (default 1) and falling
                // back to position 0.
                int distributionMode = getIntent().getIntExtra("distributionMode", 1);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).id == distributionMode) {
                        adapter.checkPosition = i;
                        break;
                    }
                }
                gv_send_way.setAdapter(adapter);
            }

            @Override
            protected void onFailure(int code, @NonNull String error_msg) {
                if (destroyed()) return;
                showToast(error_msg);
            }

            @Override
            protected void onError(int code, @NonNull String error_msg) {
                onFailure(code, "网络异常");
            }
        });

        Intent intent = getIntent();
        // An unset or non-positive weight starts at baseWeight, e.g. weight 0 with baseWeight 2
        // shows "2KG".
        double baseWeight = intent.getDoubleExtra("baseWeight", 0);
        double weight = intent.getDoubleExtra("weight", 0);
        if (weight <= 0) {
            weight = baseWeight;
        }
        tv_weight_unit.setText(decimalFormat_kg.format(weight));

        double goodsValue = intent.getDoubleExtra("goodsValue", 0);
        // Overwrites what onCreate put in the field. "#.##" drops trailing zeros, so 0 shows as
        // "0" and 12.5 as "12.5".
        et_item_value.setText(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(goodsValue));
        et_item_value.setSelection(et_item_value.getText().length());

        // Any value other than 2, including the default 1 when the extra is absent, gets the
        // non-appointed label.
        if (getIntent().getIntExtra("isAppointTeam", 1) == 2) {
            tv_team.setText("指定配送");
        } else {
            tv_team.setText("自由抢单");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_team:
                // Passes the current team mode, or -1 when the extra was never set, to the team
                // screen. Its choice comes back through onActivityResult.
                DistributionTeamActivity.startActivity(this, null, null, null, getIntent().getIntExtra("isAppointTeam", -1));
                break;
            case R.id.ib_weight_reduce:
                // true lowers the weight by 1; false raises it by 1.
                reducePlusWeight(true);
                break;
            case R.id.ib_weight_plus:
                reducePlusWeight(false);
                break;
            case R.id.btn_save:
                Utils.hideSoftInput(et_item_value);
                String item_value = et_item_value.getText().toString();
                double value;
                try {
                    // Blank or non-numeric text throws and shows the enter-value error. The range
                    // check accepts 0 through 999999.99 inclusive.
                    value = Double.parseDouble(item_value);
                    if (value < 0 || value > 999999.99) {
                        et_item_value.setError("物品价值在0到999999.99之间");
                        et_item_value.requestFocus();
                        return;
                    }
                    DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                    // Rounds to two decimals by formatting and reparsing, e.g. 12.349 becomes
                    // 12.35.
                    value = Double.parseDouble(format.format(value));
                } catch (NumberFormatException e) {
                    et_item_value.setError("请输入物品价值");
                    et_item_value.requestFocus();
                    return;
                }

                // Recovers the weight from the label by dropping the two-character KG suffix, e.g.
                // "3.5KG" gives 3.5. A label of two characters or fewer goes to the weight-error
                // toast.
                String weight_unit = tv_weight_unit.getText().toString().trim();
                if (weight_unit.length() > 2) {
                    String substring = weight_unit.substring(0, weight_unit.length() - 2);
                    double weight;
                    try {
                        weight = Double.parseDouble(substring);
                    } catch (NumberFormatException e) {
                        showToast("解析重量错误");
                        return;
                    }

                    // Both grids must have loaded adapters; otherwise save stops with a prompt and
                    // no result is set.
                    Pair<Integer, String> itemType = checkPosition(gv_item_type);
                    if (itemType == null) {
                        showToast("请选择物品类型");
                        return;
                    }
                    Pair<Integer, String> sendWay = checkPosition(gv_send_way);
                    if (sendWay == null) {
                        showToast("请选择配送方式");
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("value", value);
                    intent.putExtra("weight", weight);
                    intent.putExtra("itemTypeId", itemType.first);
                    intent.putExtra("itemTypeName", itemType.second);
                    intent.putExtra("distributionMode", sendWay.first);
                    intent.putExtra("distributionModeName", sendWay.second);

                    // Team settings come from this activity's Intent, which onActivityResult may
                    // have updated, so the caller receives the latest choice.
                    Intent activityIntent = getIntent();
                    int isAppointTeam = activityIntent.getIntExtra("isAppointTeam", 1);
                    intent.putExtra("isAppointTeam", isAppointTeam);
                    if (isAppointTeam == 2) {
                        intent.putExtra("teamIds", activityIntent.getIntArrayExtra("teamIds"));
                        intent.putExtra("teamNames", activityIntent.getStringArrayExtra("teamNames"));
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast("重量错误");
                }
                break;
            default:
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * Returns the id and name of the selected cell, or null when the grid has no Adapter yet. That
     * is the case until its request succeeds with a non-empty list.
     */
    private Pair<Integer, String> checkPosition(AdapterView<?> adapterView) {
        android.widget.Adapter adapter = adapterView.getAdapter();
        if (adapter instanceof Adapter) {
            Adapter gridAdapter = (Adapter) adapter;
            Data data = gridAdapter.getItem(gridAdapter.checkPosition);
            return Pair.create(data.id, data.text);
        }
        return null;
    }

    /**
     * Steps the weight by one kilogram, using the current label as the source of truth. Increasing
     * has no upper bound; decreasing is clamped at baseWeight. For example, label "3KG" with
     * baseWeight 2.5 drops to 2, is raised back to 2.5 and shows a toast. An unparsable number is
     * logged and the label stays unchanged.
     */
    private void reducePlusWeight(boolean isReduce) {
        String weight_unit = tv_weight_unit.getText().toString().trim();
        if (tv_weight_unit.length() > 2) {
            String substring = weight_unit.substring(0, weight_unit.length() - 2);
            try {
                double weight = Double.parseDouble(substring);
                if (!isReduce) {
                    weight += 1;
                } else {
                    Intent intent = getIntent();
                    double baseWeight = intent.getDoubleExtra("baseWeight", 0);
                    weight -= 1;
                    if (weight < baseWeight) {
                        weight = baseWeight;
                        showToast("物品重量不能小于基础重量（" + baseWeight + "公斤）");
                    }
                }
                tv_weight_unit.setText(decimalFormat_kg.format(weight));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            showToast("重量数据错误");
        }
    }

    /**
     * One grid cell: the normal and selected drawable ids, plus the server id and display name
     * that checkPosition returns.
     */
    private static class Data {
        private int resId, resId_light;
        private int id;
        private String text;

        private Data(int resId, int resId_light) {
            this.resId = resId;
            this.resId_light = resId_light;
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        private Data setIdName(int id, String text) {
            this.id = id;
            this.text = text;
            return this;
        }
    }

    /**
     * Grid adapter holding a single selected position. The item click listener updates
     * checkPosition, and getView draws that cell highlighted. isLeft chooses the cell layout: icon
     * left of the text for the delivery-mode grid, icon above the text for the item-type grid.
     */
    private static class Adapter extends BaseAdapter {
        /**
         * Defaults to 0, so the first cell is selected until a preselect or a tap changes it.
         */
        private int checkPosition;
        private List<Data> data;
        private boolean isLeft;

        private Adapter(List<Data> data, boolean isLeft) {
            this.data = data;
            this.isLeft = isLeft;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Data getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; server ids live in Data.id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only newly inflated views are sized and tagged with a ViewHolder. Recycled views
            // reuse their holder and are just rebound below.
            if (convertView == null) {
                holder = new ViewHolder();
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_itme_information, parent, false);
                int spacing = Utils.pixel(3);
                int width = parent.getResources().getDisplayMetrics().widthPixels;
                // Three equal columns across the screen width with two gaps, rounded. For example,
                // a 1080 px screen with 9 px spacing gives (1080 - 18) / 3 = 354.
                width = Math.round((width - spacing * 2) / 3f);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, Utils.pixel(isLeft ? 33 * 3 : 43 * 3));
                root.setLayoutParams(layoutParams);
                root.requestLayout();
                holder.text = Utils.getTextView(root, R.id.tv, _26);
                holder.iv_checked = (ImageView) root.findViewById(R.id.iv_checked);
                root.setTag(holder);
                convertView = root;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Data dd = getItem(position);
            Drawable drawable;
            // Visibility, colour and drawable are set in both branches because a recycled view may
            // still carry the previous cell's state.
            if (checkPosition == position) {
                holder.iv_checked.setVisibility(View.VISIBLE);
                holder.text.setTextColor(Color.parseColor(isLeft ? "#2E74FF" : "#1463FF"));
                drawable = ContextCompat.getDrawable(parent.getContext(), dd.resId_light);
            } else {
                holder.iv_checked.setVisibility(View.INVISIBLE);
                holder.text.setTextColor(Color.parseColor("#666666"));
                drawable = ContextCompat.getDrawable(parent.getContext(), dd.resId);
            }
            holder.text.setText(dd.text);
            // The drawable side follows isLeft to match the cell height chosen for that layout
            // above.
            if (isLeft) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            return convertView;
        }

        private static class ViewHolder {
            private TextView text;
            private ImageView iv_checked;
        }
    }
}
