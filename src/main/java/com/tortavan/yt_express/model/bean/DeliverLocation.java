/*
 * Address text and coordinates, as strings, of a delivery's current position.
 */
package com.tortavan.yt_express.model.bean;

//更新送货途中位置
public class DeliverLocation {
    public String address;
    public String latitude;
    public String longitude;
}
