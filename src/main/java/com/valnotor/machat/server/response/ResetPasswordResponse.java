package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 用短信验证码重设密码：code 0 成功
 */
public class ResetPasswordResponse extends BaseBean {
}
