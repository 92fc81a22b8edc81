/*
 * Pairs an item type id with its name.
 */
package com.tortavan.yt_express.model.bean;

// 查询物品类型
public class QueryItemType {
    public int itemTypeId;      // 物品类型id
    public String itemTypeName; // 物品类型名称
}
