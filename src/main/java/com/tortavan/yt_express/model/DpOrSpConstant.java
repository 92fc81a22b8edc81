/*
 * Defines request codes and text sizes scaled against a 1334 by 750, 4.7-inch reference screen,
 * computed once from the system display metrics when the interface is first used.
 */
package com.tortavan.yt_express.model;

import android.content.res.Resources;

/**
 * description:尺寸常量类
 */

public interface DpOrSpConstant {
    int REQ_ORDER_CODE = 12345;
    int REQ_ORDER_CLEAR_CODE = 45678;
    /***
     * 设备密度
     */
    int densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
    float density = Resources.getSystem().getDisplayMetrics().density;

    float ppi = (float) (Math.sqrt(1334 * 1334 + 750 * 750) / 4.7);//设备的分辨率每英寸一行有多少个像素点
    //以4.7英寸、1334*750分辨率为基准计算PPI，计算公式为:√(1334的平方 + 750的平方)/4.7
    float sp_dp = densityDpi / ppi / density;
    float _28 = 28 * sp_dp;
    float _26 = 26 * sp_dp;
    float _32 = 32 * sp_dp;
    float _38 = 38 * sp_dp;
    float _40 = 40 * sp_dp;
    float _24 = 24 * sp_dp;
    float _22 = 22 * sp_dp;
    float _20 = 20 * sp_dp;
    float _27 = 27 * sp_dp;
    float _62 = 62 * sp_dp;
    float _30 = 30 * sp_dp;
}
