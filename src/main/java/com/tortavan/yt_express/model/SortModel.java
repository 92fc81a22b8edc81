/*
 * Plain holder for one row of SortAdapter, with no checks in its setters. SortAdapter compares
 * sortLetters between neighbours and reads its first character, so the value is expected to be
 * non-null and non-empty.
 */
package com.tortavan.yt_express.model;

/**
 * 城市/区县列表的一项：名称、地区编码和分组字母（热门城市一组用整个分组名）
 */
public class SortModel {
    private String name;
    private int code;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
