/*
 * Holds the custom permission name as a string constant for other code.
 */
package com.tortavan.yt_express;

public final class Manifest {
  public static final class permission {
    public static final String yt_express="getui.permission.GetuiService.com.tortavan.yt_express";
  }
}
