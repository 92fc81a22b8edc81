/*
 * Feeds a ListView from a list of SortModel that is already grouped, so rows of one group sit next
 * to each other. getView decides whether a row shows its group header by comparing its sortLetters
 * with the row before. getPositionForSection scans the same list for the first row of a letter, so
 * an index bar can jump to it. updateListView swaps the whole list and redraws.
 */
package com.tortavan.yt_express.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.SortModel;
import com.tortavan.yt_express.utils.Utils;

import java.util.List;

/**
 * 城市/区县列表（选择城市、选择区县）：每组第一项上方显示分组字母（或热门城市的分组名）。
 */
public class SortAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by updateListView; this adapter never changes its contents.
     */
    private List<SortModel> list;

    public SortAdapter(List<SortModel> list) {
        this.list = list;
    }

    /**
     * 换成新的数据并刷新列表
     */
    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView can be built before any data arrives.
        return list == null ? 0 : list.size();
    }

    @Override
    public SortModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH vh;
        // Views are inflated only when there is nothing to recycle; the VH tag keeps the two
        // lookups from running on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sort_item, parent, false);
            vh = new VH();
            vh.tv_catalog = Utils.getTextView(convertView, R.id.tv_catalog, DpOrSpConstant._24);
            vh.tv_name = Utils.getTextView(convertView, R.id.tv_name, DpOrSpConstant._28);
            convertView.setTag(vh);
        } else {
            vh = (VH) convertView.getTag();
        }

        SortModel model = list.get(position);
        String letters = model.getSortLetters();
        // 分组的第一项显示分组标题
        if (position == 0 || !letters.equals(list.get(position - 1).getSortLetters())) {
            vh.tv_catalog.setVisibility(View.VISIBLE);
            vh.tv_catalog.setText(letters);
        } else {
            // A recycled view may still show the header of its last row, so it is hidden here on
            // purpose.
            vh.tv_catalog.setVisibility(View.GONE);
        }
        vh.tv_name.setText(model.getName());
        return convertView;
    }

    /**
     * 分组字母 section（如 'A'、'#'）第一次出现的位置，没有时为 -1
     */
    public int getPositionForSection(int section) {
        // Linear scan that compares only the first character with the section code, e.g. section
        // 'B' matches "B" at index 5 even if "A" fills 0 to 4; with grouped data the first hit is
        // the start of the group.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    private static class VH {
        TextView tv_catalog;
        TextView tv_name;
    }
}
