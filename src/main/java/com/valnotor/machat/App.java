/*
 * Sets up the app process once: it stores itself as the global instance, initialises RongIM and
 * then SealAppContext, and builds two shared image display options. The static getters return null
 * until onCreate has run.
 */
package com.valnotor.machat;

import android.app.Application;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imkit.RongIM;

public class App extends Application {
    /**
     * Assigned in onCreate and never cleared, so code such as Config.getServerUrl can reach
     * resources without being handed a Context.
     */
    private static App sInstance;
    private static DisplayImageOptions sOptions;
    private static DisplayImageOptions sUserOptions;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        RongIM.init(this);
        SealAppContext.init(this);
        // Loading, empty-address and failure states all show the same rich-content placeholder.
        sOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.rc_ic_def_rich_content)
                .showImageForEmptyUri(R.drawable.rc_ic_def_rich_content)
                .showImageOnFail(R.drawable.rc_ic_def_rich_content)
                .build();
        // Same setup as sOptions, but every state shows the default portrait, for avatars.
        sUserOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.de_default_portrait)
                .showImageForEmptyUri(R.drawable.de_default_portrait)
                .showImageOnFail(R.drawable.de_default_portrait)
                .build();
    }

    /** 图片显示配置 */
    public static DisplayImageOptions getOptions() {
        return sOptions;
    }

    /** 头像显示配置 */
    public static DisplayImageOptions getUserOptions() {
        return sUserOptions;
    }
}
