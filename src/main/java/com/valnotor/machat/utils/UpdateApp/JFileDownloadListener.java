package com.valnotor.machat.utils.UpdateApp;

import java.io.File;

/**
 * @ClassName: JFileDownloadListener  
 * @Description: 下载数据监听回调接口
 */
public interface JFileDownloadListener {
    /** 文件下载完成回调
     * @param file 资源文件
     * @param costTime 总耗费时间 （ms）
     */
    void downloadCompleted(File file, long costTime);
    /**
     * 正在下载进度回调
     * @param progress 文件下载进度
     * @param speed 下载速度
     * @param costTime 下载总耗时
     */
    void downloadProgress(int progress,double speed,long costTime);

}
