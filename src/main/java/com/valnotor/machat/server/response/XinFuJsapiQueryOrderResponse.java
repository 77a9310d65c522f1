/*
 * Holds a web-payment order before paying. pay_fee is the amount in fen, so 1999 shows as 19.99,
 * and mch_name is the payee's name.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 网页支付订单：金额（分）和商户名称
 */
public class XinFuJsapiQueryOrderResponse extends BaseBean {

    public XinFuJsapiQueryOrderResponseData data;

    public static class XinFuJsapiQueryOrderResponseData {
        public int pay_fee;
        public String mch_name;
    }
}
