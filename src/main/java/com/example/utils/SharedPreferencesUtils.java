/*
 * Stores and reads string values in the private preferences file named by FILE_NAME, which
 * MyUtils.clearData also wipes.
 */
package com.example.utils;

import android.content.Context;

/**
 *  SharedPreferences 工具：保存和读取登录信息
 */
public class SharedPreferencesUtils {
    //保存在手机里面的文件名
    static final String FILE_NAME = "share_data";

    public static void setParam(Context context, String key, Object object) {
        // Only String values work: any other object type throws ClassCastException at this cast.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, (String) object).apply();
    }

    public static Object getParam(Context context, String key, Object defaultObject) {
        // Returns the stored string, or the default when the key is absent; the default must also
        // be a String or null.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, (String) defaultObject);
    }
}
