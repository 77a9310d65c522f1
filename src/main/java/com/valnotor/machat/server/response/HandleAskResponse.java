package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 处理好友邀请（同意 / 拒绝）：code 0 成功
 */
public class HandleAskResponse extends BaseBean {
}
