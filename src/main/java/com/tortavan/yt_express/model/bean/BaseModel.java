/*
 * Generic response envelope: success flag, message, code and a payload of type T.
 */
package com.tortavan.yt_express.model.bean;

public class BaseModel<T> {
    public boolean success;
    public String message;
    public int code;
    public T object;
}
