/*
 * Visibility option shown in a selectable list. Only selected changes after construction, and
 * value is the number that identifies the choice.
 */
package com.valnotor.machat.model;

/**
 * 动态可见范围的一个选项：value 1 公开，0 仅朋友圈
 */
public class PublicData {

    private boolean selected;
    private String title;
    private String subTitle;
    private int value;

    public PublicData(boolean selected, String title, String subTitle, int value) {
        this.selected = selected;
        this.title = title;
        this.subTitle = subTitle;
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Setting one option does not clear the others; the list code must clear them to keep a single
     * choice.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getValue() {
        return value;
    }
}
