/*
 * Holds the wallet info reply. balance is in fen, and is_paypassword lets a pay flow check for a
 * payment password before asking for one.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包信息：余额（分），is_paypassword 0 表示未设置支付密码
 */
public class XinFuGetWalletInfoResponse extends BaseBean {

    public XinFuGetWalletInfoResponseData data;

    public static class XinFuGetWalletInfoResponseData {
        public int balance;
        public int is_paypassword;
    }
}
