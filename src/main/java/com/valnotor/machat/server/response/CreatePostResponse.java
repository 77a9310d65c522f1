package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 发布动态：code 0 成功
 */
public class CreatePostResponse extends BaseBean {
}
