/*
 * Holds the balance reply for one card. data.balance is an int in fen; for example, 299 is 2.99
 * yuan.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 卡余额（分）
 */
public class XinFuCardBalanceResponse extends BaseBean {

    public XinFuCardBalanceResponseData data;

    public static class XinFuCardBalanceResponseData {
        public int balance;
    }
}
