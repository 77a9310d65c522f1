/*
 * Four callbacks, only update taking an argument (an int); nothing here orders the calls.
 */
package com.valnotor.machat.server;

/**
 * 上传下载文件进度监听器
 */

public interface UpdateProgressListener {
        void start();
        void success();
        void error();
        void update(int process);
}
