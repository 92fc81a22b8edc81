/*
 * Lets the user pick a city and then a district, and returns both to the calling activity.
 * startActivity launches it for a result. onCreate builds the views, which fetches the city list
 * once, flattens its groups into sorted entries with hot cities kept on top, and hands them to the
 * adapter. Typing in the filter box narrows the list, and touching the side bar jumps to a
 * letter's first row. Tapping a city stores it in model and opens ChooseDistrictActivity; when
 * that returns OK, onActivityResult pairs the stored city with the returned district and finishes
 * through the onBackPressed overload.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.adapter.SortAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.SortModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.CityModel;
import com.tortavan.yt_express.utils.PinyinComparator;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.ClearEditText;
import com.tortavan.yt_express.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

public class ChooseCityActivity extends BaseActivity {
    private SortAdapter adapter;
    private ListView sortListView;
    /**
     * Current full list, with hot cities first and then the lettered entries; filterData searches
     * it, and processResponse replaces it with a new list.
     */
    private List<SortModel> SourceDateList;
    private ProgressBar mProgressBar;
    private PinyinComparator pinyinComparator;
    /**
     * Request code the caller should match in its own onActivityResult; the four extra keys below
     * name the returned values.
     */
    public static final int REQ_CHOOSE_CITY = 123;
    public static final String CHOOSE_CITY_NAME = "city_name";
    public static final String CHOOSE_DISTRICT_NAME = "district_name";
    public static final String CHOOSE_CITY_CODE = "city_code";
    public static final String CHOOSE_DISTRICT_CODE = "district_code";
    /**
     * In-flight city list request, kept so that a repeat request or onDestroy can cancel it.
     */
    private Call listCityCall;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChooseCityActivity.class);
        activity.startActivityForResult(intent, REQ_CHOOSE_CITY);
    }

    /**
     * City tapped most recently; onActivityResult reads it once the district screen returns, and
     * it stays null until the first tap.
     */
    private SortModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        initViews();
    }

    /**
     * Returns RESULT_OK with all four extras only when the city name is non-empty and the city
     * code is positive; for example, code 0 gives RESULT_CANCELED with an empty intent. The
     * district values are passed through unchecked, so a district code of -1 can reach the caller.
     */
    public void onBackPressed(String cityName, int cityCode, String districtName, int districtCode) {
        Intent intent = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (!TextUtils.isEmpty(cityName) && cityCode > 0) {
            result = Activity.RESULT_OK;
            intent.putExtra(CHOOSE_CITY_NAME, cityName);
            intent.putExtra(CHOOSE_CITY_CODE, cityCode);
            intent.putExtra(CHOOSE_DISTRICT_NAME, districtName);
            intent.putExtra(CHOOSE_DISTRICT_CODE, districtCode);
        }
        setResult(result, intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Ends the pending request before teardown; the helper's return value replaces the field.
        listCityCall = HttpUtil.destoryCall(listCityCall);
        super.onDestroy();
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        findCommonToolbar("选择城市").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the no-argument back handler, not the overload, so no result extras
                // are set.
                onBackPressed();
            }
        });
        pinyinComparator = new PinyinComparator();
        SideBar sideBar = findView(R.id.sidrbar);
        TextView dialog = findView(R.id.dialog);
        sideBar.setTextView(dialog);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no entry carries that letter, so the list stays where it is.
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });
        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whatever list the adapter currently shows, which may be a
                // filtered one.
                model = adapter.getItem(position);
                ChooseDistrictActivity.startActivity(ChooseCityActivity.this, String.valueOf(model.getCode()));
            }
        });
        SourceDateList = new ArrayList<>();
        adapter = new SortAdapter(SourceDateList);
        sortListView.setAdapter(adapter);

        // Started after the adapter is attached, so processResponse has an adapter to update.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks are needed: model stays null if no city was tapped, and a cancelled
        // district screen gives no data.
        if (resultCode == RESULT_OK && requestCode == ChooseDistrictActivity.REQ_CHOOSE_DISTRICT
                && model != null && data != null) {
            // -1 is the fallback when the extra is absent.
            int districtCode = data.getIntExtra(ChooseDistrictActivity.CHOOSE_DISTRICT_CODE, -1);
            String districtName = data.getStringExtra(ChooseDistrictActivity.CHOOSE_DISTRICT_NAME);
            onBackPressed(model.getName(), model.getCode(), districtName, districtCode);
        }
    }

    private void requestData() {
        // Cancels any earlier request so that only one callback fills the list.
        HttpUtil.cancelCall(listCityCall);
        listCityCall = HttpUtil.sendGet(UrlConstant.listCity, null, new HTTPCallback<CityModel>() {
            @Override
            protected void onSuccess(CityModel result) {
                // Each callback checks destroyed() so that no view or toast is touched after the
                // activity is gone.
                if (!destroyed()) {
                    processResponse(result);
                }
            }

            @Override
            public void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    // A failure shows the message passed to the callback, while an error logs its
                    // code and shows a generic network toast instead.
                    showToast(msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("listCity", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                }
            }
        });
    }

    private void processResponse(CityModel result) {
        // The progress bar is hidden only here, so it stays visible after a failure or error.
        mProgressBar.setVisibility(View.GONE);
        if (result != null && result.object != null) {
            List<CityModel.Data> models = result.object;
            // An empty or missing list leaves the current entries as they are.
            if (models.size() > 0) {
                SourceDateList.clear();
                List<SortModel> hotCity = new ArrayList<>();
                SourceDateList = filledData(models, hotCity);

                // 根据a-z进行排序源数据
                Collections.sort(SourceDateList, pinyinComparator);
                // Hot cities are inserted after sorting so they stay at the top instead of being
                // mixed into the letter order.
                SourceDateList.addAll(0, hotCity);
                adapter.updateListView(SourceDateList);
            }
        }
    }

    /**
     * Splits groups into two outputs. Entries from a group whose name contains the hot-city marker
     * go into hotCity, tagged with the full group name, and all other entries are returned. Groups
     * with null or empty areas are skipped. A group named "b" tags its entries "B"; a group named
     * "AB", a non-letter name or a null name tags them "#".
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
            // An empty query shows the full list itself, hot cities first.
            filterDateList = SourceDateList;
        } else {
            for (SortModel sortModel : SourceDateList) {
                String name = sortModel.getName();
                // Case-sensitive substring match on the city name.
                if (name.contains(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
            // 根据a-z进行排序
            Collections.sort(filterDateList, pinyinComparator);
        }

        // Because the matches were re-sorted, hot-city entries lose their leading place in
        // filtered results.
        adapter.updateListView(filterDateList);
    }
}
