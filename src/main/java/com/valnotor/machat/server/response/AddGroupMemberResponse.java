package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 申请（扫码）加入群：code 0 成功
 */
public class AddGroupMemberResponse extends BaseBean {
}
