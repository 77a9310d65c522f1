package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：扫码或网页下单后的支付，code 0 成功
 */
public class XinFuJsapiPayResponse extends BaseBean {
}
