package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：绑卡校验短信验证码，code 0 成功
 */
public class XinFuBindCheckResponse extends BaseBean {
}
