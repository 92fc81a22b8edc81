/*
 * Stand-in for the map maker's search SDK (com.amap.api.services.core.AMapException): the search result codes
 * (1000 is success).
 */
package com.amap.api.services.core;

public class AMapException extends Exception {

    public static final int CODE_AMAP_SUCCESS = 1000;
}
