package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：领取单人红包，code 0 成功，-1 红包不合法，-2 已领取，-3 已过期
 */
public class XinFuRedSingleOpenResponse extends BaseBean {
}
