/*
 * Sets up the app-wide libraries once, when the process starts. Utils and xUtils receive the
 * Application instance, and the static context field exposes it to code that has no Context of its
 * own.
 */
package com.example;

import android.app.Application;
import android.content.Context;
import android.service.textservice.SpellCheckerService;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import org.xutils.x;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getName();

    private static final boolean debug = false;
    public static Context context;
    private SpellCheckerService.Session session;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        // Static holder for the Application, so it stays valid for the whole process.
        context = this;

        x.Ext.init(this);
        x.Ext.setDebug(debug);

        //region LogUtils
        LogUtils.Config mConfig = LogUtils.getConfig();
        // Turns all LogUtils output off, so the LogUtils.e calls elsewhere print nothing.
        mConfig.setLogSwitch(false);
        //endregion

    }
}
