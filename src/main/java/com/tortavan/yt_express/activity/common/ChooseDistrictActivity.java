/*
 * Lists the districts under one parent area and returns the tapped district to the caller.
 * startActivity passes the parent id as an extra, and onCreate reads it before initViews triggers
 * the request. The response is flattened into sorted entries, with any hot-city group kept first,
 * and the filter box narrows the list as the user types. Tapping an entry finishes the screen
 * through the onBackPressed overload, which sets the result that ChooseCityActivity reads.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.adapter.SortAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.SortModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.CityModel;
import com.tortavan.yt_express.utils.PinyinComparator;
import com.tortavan.yt_express.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class ChooseDistrictActivity extends BaseActivity {
    private SortAdapter adapter;
    private List<SortModel> SourceDateList;
    private ProgressBar mProgressBar;
    private PinyinComparator pinyinComparator;
    /**
     * Request code that ChooseCityActivity checks in onActivityResult; the key strings below equal
     * that class's district keys.
     */
    public static final int REQ_CHOOSE_DISTRICT = 234;
    public static final String CHOOSE_DISTRICT_NAME = "district_name";
    public static final String CHOOSE_DISTRICT_CODE = "district_code";
    /**
     * Id of the area whose districts are listed; it is sent as the request's parentId parameter.
     */
    private String parentId;
    private Call listDistrictCall;

    public static void startActivity(Activity activity, String parentId) {
        Intent intent = new Intent(activity, ChooseDistrictActivity.class);
        intent.putExtra("parentId", parentId);
        activity.startActivityForResult(intent, REQ_CHOOSE_DISTRICT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_district);
        // Read before initViews, because requestData, called from there, sends this value.
        parentId = getIntent().getStringExtra("parentId");
        initViews();
    }

    /**
     * Returns RESULT_OK with both extras only for a non-empty name and a positive code; a code of
     * 0 or an empty name gives RESULT_CANCELED, which ChooseCityActivity ignores.
     */
    public void onBackPressed(String districtName, int districtCode) {
        Intent intent = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (!TextUtils.isEmpty(districtName) && districtCode > 0) {
            result = Activity.RESULT_OK;
            intent.putExtra(CHOOSE_DISTRICT_NAME, districtName);
            intent.putExtra(CHOOSE_DISTRICT_CODE, districtCode);
        }
        setResult(result, intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Ends the pending request before teardown; the helper's return value replaces the field.
        listDistrictCall = HttpUtil.destoryCall(listDistrictCall);
        super.onDestroy();
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        findCommonToolbar("选择区域").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-argument handler sets no extras, so the caller receives no district.
                onBackPressed();
            }
        });
        pinyinComparator = new PinyinComparator();
        ListView sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the list the adapter currently shows, which may be a
                // filtered one.
                SortModel model = adapter.getItem(position);
                onBackPressed(model.getName(), model.getCode());
            }
        });
        SourceDateList = new ArrayList<>();
        adapter = new SortAdapter(SourceDateList);
        sortListView.setAdapter(adapter);

        requestData();

        ClearEditText mClearEditText = findView(R.id.filter_edit);
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void requestData() {
        // parentId is put as it was read, so it is null if the extra was absent.
        Map<String, String> params = new ArrayMap<>(2);
        params.put("parentId", parentId);
        // Cancels any earlier request so that only one callback fills the list.
        HttpUtil.cancelCall(listDistrictCall);
        listDistrictCall = HttpUtil.sendGet(UrlConstant.listDistrict, params, new HTTPCallback<CityModel>() {
            @Override
            protected void onSuccess(CityModel result) {
                // Callbacks skip UI work once destroyed() is true, so no toast or view update
                // happens after teardown.
                if (!destroyed()) {
                    processResponse(result);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // Errors are logged and shown as a generic network toast, while failures show the
                // callback's own message.
                Log.e("listDistrict", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                }
            }

            @Override
            public void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                }
            }
        });
    }

    private void processResponse(CityModel result) {
        // Hidden only on success, so the bar stays visible after an error or failure.
        mProgressBar.setVisibility(View.GONE);
        if (result != null && result.object != null) {
            List<CityModel.Data> models = result.object;
            if (models.size() > 0) {
                SourceDateList.clear();
                List<SortModel> hotCity = new ArrayList<>();
                SourceDateList = filledData(models, hotCity);

                // 根据a-z进行排序源数据
                Collections.sort(SourceDateList, pinyinComparator);
                // Hot entries are inserted after sorting so they lead the list.
                SourceDateList.addAll(0, hotCity);
                adapter.updateListView(SourceDateList);
            }
        }
    }


    /**
     * Groups entries the same way as the city screen. Entries of a group whose name contains the
     * hot-city marker go to hotCity, tagged with the whole group name. Other entries get the
     * group's letter if the name is a single A-Z after upper-casing, so "c" gives "C"; any other
     * name gets "#". Groups without areas add nothing.
     */
    private List<SortModel> filledData(List<CityModel.Data> models,
                                       List<SortModel> hotCity) {
        List<SortModel> mSortList = new ArrayList<>();
        for (CityModel.Data data : models) {
            if (data.areas != null && !data.areas.isEmpty()) {
                if (data.name != null && data.name.contains("热门城市")) {
                    for (CityModel.Areas areas : data.areas) {
                        SortModel sortModel = new SortModel();
                        sortModel.setName(areas.name);
                        sortModel.setCode(areas.areaId);
                        sortModel.setSortLetters(data.name);
                        hotCity.add(sortModel);
                    }
                } else {
                    for (CityModel.Areas areas : data.areas) {
                        SortModel sortModel = new SortModel();
                        sortModel.setName(areas.name);
                        sortModel.setCode(areas.areaId);
                        if (data.name != null) {
                            String sortString = data.name.toUpperCase();
                            //判断分组名是否为单个英文字母
                            if (sortString.matches("[A-Z]")) {
                                sortModel.setSortLetters(sortString.toUpperCase());
                            } else {
                                sortModel.setSortLetters("#");
                            }
                        } else {
                            sortModel.setSortLetters("#");
                        }
                        mSortList.add(sortModel);
                    }
                }
            }
        }
        return mSortList;

    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        List<SortModel> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            // An empty query restores the full list, hot entries first.
            filterDateList = SourceDateList;
        } else {
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                if (name.contains(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
            // 根据a-z进行排序
            Collections.sort(filterDateList, pinyinComparator);
        }

        // Filtered matches were re-sorted, so hot entries no longer lead.
        adapter.updateListView(filterDateList);
    }
}
