/*
 * Generic paged response: a list payload plus the current page and total pages.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class ListModel<E> extends BaseModel<List<E>> {
    public int currentPage;
    public int totalPage;
}
