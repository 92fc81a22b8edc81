/*
 * Stand-in for the map maker's search SDK (com.amap.api.services.route.BusRouteResult): the result type of a bus route search.
 * The app searches drive routes only, so the stand-in never makes one; it exists for the
 * OnRouteSearchListener methods.
 */
package com.amap.api.services.route;

public class BusRouteResult {
}
