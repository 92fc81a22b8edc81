/*
 * Lists the members of a delivery team, four names to a row. StartActivity flattens the team's
 * delDetails into a string array of names and passes the team name as the title. onCreate reads
 * both back and builds the adapter only when there are names. The adapter splits the names into
 * groups of up to four, one per ListView row, and each row fills its child views tagged "0" to
 * "3".
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.bean.TeamModel;
import com.tortavan.yt_express.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeamDetailActivity extends BaseActivity {

    public static void StartActivity(Activity activity, TeamModel teamModel) {
        Intent it = new Intent(activity, TeamDetailActivity.class);
        if (teamModel != null) {
            if (teamModel.delDetails != null) {
                ArrayList<String> nums = new ArrayList<>(teamModel.delDetails.size());
                for (TeamModel.DelDetails delDetails : teamModel.delDetails) {
                    // Null names are dropped, so the array can be shorter than delDetails.
                    String s = delDetails.name();
                    if (s != null)
                        nums.add(s);
                }
                // This extra is absent when delDetails is null, and both extras are absent for a
                // null teamModel; onCreate falls back on each.
                it.putExtra("delDetails", nums.toArray(new String[nums.size()]));
            }
            it.putExtra("title", teamModel.name);
        }
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);
        Intent it = getIntent();
        String title = it.getStringExtra("title");
        if (title == null)
            title = "配送团队";
        findCommonToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String[] delDetails = it.getStringArrayExtra("delDetails");
        // With no names, no adapter is set and the list stays empty.
        if (delDetails == null || delDetails.length == 0)
            return;

        ListView listView = findView(R.id.lv_teams);
        listView.setAdapter(new Adapter(Arrays.asList(delDetails)));
    }


    private static class Adapter extends BaseAdapter {

        /**
         * Row padding, top and bottom then left and right, applied once when a row view is
         * inflated.
         */
        private int tb = Utils.pixel(20);
        private int lr = Utils.pixel(32);
        private List<List<String>> delDetails = new ArrayList<>();

        // 每行最多显示4个成员
        private Adapter(List<String> data) {
            int dataSize = 4;
            int tmp = 0;
            while (tmp < data.size()) {
                // Each group is a subList view of the given list. For 10 names the loop gives
                // [0,4), [4,8) and [8,10), so getCount returns 3.
                List<String> strings = data.subList(tmp, (tmp + dataSize > data.size() ? data.size() : tmp + dataSize));
                delDetails.add(strings);
                tmp += dataSize;
            }
        }

        @Override
        public int getCount() {
            return delDetails == null ? 0 : delDetails.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_team_number, parent, false);
                // Recycled rows keep the padding set here, so it is applied only on inflation.
                convertView.setPadding(lr, tb, lr, tb);
            }
            setDate((ViewGroup) convertView, getItem(i));
            return convertView;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public List<String> getItem(int position) {
            return delDetails == null ? null : delDetails.get(position);
        }

        private void setDate(final ViewGroup group, List<String> strings) {
            // Every child is hidden first, so a recycled row that held four names shows no
            // leftover names when reused for a shorter last row.
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View childAt = group.getChildAt(i);
                childAt.setVisibility(View.INVISIBLE);
            }
            if (strings == null || strings.isEmpty())
                return;
            for (int j = 0; j < strings.size(); j++) {
                // A name at index j goes to the child tagged String.valueOf(j) and is given a 28
                // sp text size. If no TextView has that tag, the name is skipped.
                View childAt = group.findViewWithTag(String.valueOf(j));
                if (childAt instanceof TextView) {
                    childAt.setVisibility(View.VISIBLE);
                    ((TextView) childAt).setTextSize(TypedValue.COMPLEX_UNIT_SP, DpOrSpConstant._28);
                    ((TextView) childAt).setText(strings.get(j));
                }

            }

        }
    }

}
