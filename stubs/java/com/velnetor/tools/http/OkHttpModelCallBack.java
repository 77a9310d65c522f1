/*
 * Stand-in for the red-packet SDK's reply callback.
 */
package com.velnetor.tools.http;

public abstract class OkHttpModelCallBack<T> {

    public abstract void onSuccess(T model);

    public abstract void onFail(String message);
}
