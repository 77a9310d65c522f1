package com.valnotor.machat.server.network.async;

import com.valnotor.machat.server.network.http.HttpException;

/**
 * AsyncTaskManager 的请求回调
 */
public interface OnDataListener {

    /**
     * 在子线程中执行，一般在这里调用 SealAction 的接口
     *
     * @param requestCode 请求码
     * @param parameter   参数（目前不用）
     * @return 请求结果，交给 onSuccess
     */
    Object doInBackground(int requestCode, String parameter) throws HttpException;

    /**
     * 主线程：doInBackground 正常返回（结果可以是 null）
     */
    void onSuccess(int requestCode, Object result);

    /**
     * 主线程：没有网络或 doInBackground 抛出异常
     *
     * @param state  AsyncTaskManager.HTTP_NULL_CODE / HTTP_ERROR_CODE / REQUEST_ERROR_CODE
     * @param result 出错信息，没有时为 null
     */
    void onFailure(int requestCode, int state, Object result);
}
