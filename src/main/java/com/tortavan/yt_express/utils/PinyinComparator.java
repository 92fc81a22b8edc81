package com.tortavan.yt_express.utils;

import com.tortavan.yt_express.model.SortModel;

import java.util.Comparator;

/**
 * 按首字母（sortLetters）排序，"#" 排在最后
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        String l1 = o1.getSortLetters();
        String l2 = o2.getSortLetters();
        boolean other1 = "#".equals(l1);
        boolean other2 = "#".equals(l2);
        if (other1 || other2)
            return other1 == other2 ? 0 : (other1 ? 1 : -1);
        return l1.compareTo(l2);
    }
}
