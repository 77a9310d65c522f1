package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包：解绑卡，code 0 成功
 */
public class XinFuUnBindResponse extends BaseBean {
}
