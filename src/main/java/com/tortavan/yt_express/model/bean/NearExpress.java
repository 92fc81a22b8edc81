package com.tortavan.yt_express.model.bean;

//附近的快递小哥
public class NearExpress {
    public Courier[] contents;
    public static class Courier {
        // address	String	小哥地址
        public String address;
        // location	Array	小哥经纬度
        public double[] location;
    }
}
