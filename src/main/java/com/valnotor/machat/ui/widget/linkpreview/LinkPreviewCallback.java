package com.valnotor.machat.ui.widget.linkpreview;

/**
 * 链接预览回调，都在主线程调用。onPos 的 content 不为 null，抓取失败时 isNull 为 true。
 */
public interface LinkPreviewCallback {

    void onPre();

    void onPos(SourceContent content, boolean isNull);
}
