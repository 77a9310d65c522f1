/*
 * Holds the wallet balance reply. data.balance is an int in fen, so 1050 means 10.50 yuan.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包余额（分）
 */
public class XinFuBalanceResponse extends BaseBean {

    public XinFuBalanceResponseData data;

    public static class XinFuBalanceResponseData {
        public int balance;
    }
}
