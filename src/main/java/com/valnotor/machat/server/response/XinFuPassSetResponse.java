package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：设置支付密码，code 0 成功
 */
public class XinFuPassSetResponse extends BaseBean {
}
