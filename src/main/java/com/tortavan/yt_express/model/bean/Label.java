/*
 * Holds a single label string as its only field.
 */
package com.tortavan.yt_express.model.bean;

public class Label {
    public String label;
}
