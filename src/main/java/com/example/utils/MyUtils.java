/*
 * Clears everything the app keeps for a user (its saved preferences, all WebView cookies and the
 * internal cache directory) in one call.
 */
package com.example.utils;

import android.content.Context;
import android.webkit.CookieManager;

import com.blankj.utilcode.util.CleanUtils;

public class MyUtils {

    //清除应用数据：保存的登录信息、Cookie 和缓存目录
    public static void clearData(Context context) {
        // commit() writes synchronously, so the cleared login is already gone when this method
        // returns.
        context.getSharedPreferences(SharedPreferencesUtils.FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        CookieManager.getInstance().removeAllCookies(null);
        CleanUtils.cleanInternalCache();
    }
}
