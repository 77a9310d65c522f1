/*
 * Callbacks a paging view raises: setup done, page released and page settled, each reported by
 * position.
 */
package com.valnotor.machat.ui.listener;

public interface OnViewPagerListener {
    //初始化完成
    void onInitComplete();

    //客户松开
    void onPageRelease(boolean isNext, int position);

    //停止滚动
    void onPageSelected(int position, boolean isBottom);
}
