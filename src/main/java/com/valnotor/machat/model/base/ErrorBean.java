package com.valnotor.machat.model.base;

/**
 * BaseBean 中的 error 对象（接口目前不返回内容）
 */
public class ErrorBean {
}
