/*
 * Runs once at app start to initialise MMKV storage and then the CrashReporter SDK with the
 * application context.
 */
package com.dallarex.bracelet.app;

import android.app.Application;

import sdk.crash.report.core.CrashReporter;

import com.tencent.mmkv.MMKV;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // 腾讯MMKV
        MMKV.initialize(this);

        // 初始化SDK
        CrashReporter.init(getApplicationContext(),"YOUR_APP_ID", false);
    }
}
