package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：充值，code 0 成功
 */
public class XinFuChargeResponse extends BaseBean {
}
