package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：激活卡，code 0 成功
 */
public class XinFuActiveCardResponse extends BaseBean {
}
