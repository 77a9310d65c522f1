package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：领取群红包，code 0 成功，-1 红包不合法，-2 领取不合法，-3 已领完
 */
public class XinFuRedGroupOpenResponse extends BaseBean {
}
