/*
 * Holds the reply after sending a red packet, single or group. data.transaction_id identifies the
 * packet just sent.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 发红包（单人和群红包都用它）：transaction_id 为红包 id
 */
public class XinFuRedSinglePayResponse extends BaseBean {

    public XinFuRedSinglePayResponseData data;

    public static class XinFuRedSinglePayResponseData {
        public String transaction_id;
    }
}
