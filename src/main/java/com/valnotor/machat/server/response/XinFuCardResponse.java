/*
 * Holds the cards bound to the wallet. data or data.cards can be null if not filled, so check both
 * before iterating.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 钱包：已绑定的卡
 */
public class XinFuCardResponse extends BaseBean {

    public XinFuCardResponseData data;

    public static class XinFuCardResponseData {
        public List<XinfuCardData> cards;
    }
}
