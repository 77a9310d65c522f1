/*
 * Serializable card record with a number string, a selection flag held as int and an int type, all
 * read and written without checks.
 */
package com.valnotor.machat.model;

import java.io.Serializable;

public class XinfuCardData implements Serializable {

    /**
     * 心付卡编号
     */
    private String card_no;
    /**
     * 是否已选择
     */
    private int is_check;
    /**
     * 类型
     */
    private int card_type;

    public XinfuCardData() {

    }
    public XinfuCardData(String card_no, int is_check, int card_type) {
        super();
        this.card_no = card_no;
        this.is_check = is_check;
        this.card_type = card_type;
    }

    public String getCard_no() {
        return card_no;
    }
    public int getIs_check() {
        return is_check;
    }
    public int getCard_type() {
        return card_type;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }
    /**
     * is_check is an int rather than a boolean, so callers pick the value meaning selected;
     * nothing limits it to two states.
     */
    public void setIs_check(int is_check) {
        this.is_check = is_check;
    }
    public void setCard_type(int card_type) {
        this.card_type = card_type;
    }
}
