/*
 * Wraps LocalBroadcastManager so app components can signal each other by action string inside this
 * process: a receiver registers through addAction, and either sendBroadcast overload delivers an
 * Intent carrying that action. One shared instance is kept, bound to an application context.
 */
package com.valnotor.machat.server.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内广播（LocalBroadcastManager）
 */
public class BroadcastManager {
    private static BroadcastManager sInstance;

    private final Context mAppContext;
    private final LocalBroadcastManager mManager;

    private BroadcastManager(Context context) {
        mAppContext = context.getApplicationContext();
        mManager = LocalBroadcastManager.getInstance(mAppContext);
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        // The instance is rebuilt when a different application context is passed, so sends go
        // through the LocalBroadcastManager of the context most recently given.
        if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
            sInstance = new BroadcastManager(context);
        }
        return sInstance;
    }

    /** 注册接收 action 的广播 */
    public void addAction(String action, BroadcastReceiver receiver) {
        // Each call adds its own registration, so a receiver added for two actions receives both.
        mManager.registerReceiver(receiver, new IntentFilter(action));
    }

    public void sendBroadcast(String action) {
        mManager.sendBroadcast(new Intent(action));
    }

    /** 带一个字符串的广播，接收方用 getStringExtra("String") 读取 */
    public void sendBroadcast(String action, String value) {
        Intent intent = new Intent(action);
        intent.putExtra("String", value);
        mManager.sendBroadcast(intent);
    }
}
