/*
 * Holds the merchant found by a scanned code. Both fields are plain strings taken from data as
 * they arrive.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 扫码得到的商户：名称和 logo 地址
 */
public class XinFuGetMchResponse extends BaseBean {

    public XinFuGetMchResponseData data;

    public static class XinFuGetMchResponseData {
        public String mch_name;
        public String logo;
    }
}
