/*
 * Stand-in for the map maker's search SDK (com.amap.api.services.route.WalkRouteResult): the result type of a walk route search.
 * The app searches drive routes only, so the stand-in never makes one; it exists for the
 * OnRouteSearchListener methods.
 */
package com.amap.api.services.route;

public class WalkRouteResult {
}
