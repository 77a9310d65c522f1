package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 发送好友邀请：code 0 成功
 */
public class FriendInvitationResponse extends BaseBean {
}
