package com.valnotor.machat;

/**
 * Addresses and QR prefixes of the app; the server address is the string resource server_url.
 */
public class Config {

    /** 二维码内容前缀：后接 u/用户id、g/群id/iu/邀请人id 或 p/金额 */
    public static final String QRCODEPREFIX = "machat://qr/";

    /** 商户收款二维码前缀，后接商户号 */
    public static final String SHOPGET_QRCODEPREFIX = "machat://shop/";

    /** 用户协议 */
    public static String kAgreementURL = getServerUrl() + "agreement.html";

    /** 举报动态：用户id、动态id */
    public static String kReportTopicURL = getServerUrl() + "report.html?user_id=%s&post_id=%s";

    /**
     * kAgreementURL and kReportTopicURL call this when Config is first loaded, so App.onCreate
     * must have run before that.
     */
    public static String getServerUrl() {
        return App.getInstance().getString(R.string.server_url);
    }
}
