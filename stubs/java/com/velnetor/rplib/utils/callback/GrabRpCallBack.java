/*
 * Stand-in for the red-packet SDK's grab callback.
 */
package com.velnetor.rplib.utils.callback;

import com.velnetor.rplib.bean.GrabRpBean;

public interface GrabRpCallBack {

    void grabRpResult(GrabRpBean grabRpBean);
}
