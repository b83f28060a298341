/*
 * Builds the full-width popup shown on the back key, with refresh, clean-data and exit buttons.
 */
package com.example.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.example.caozheng.myapplication.R;

/**
 *  返回键弹出框：刷新、清除数据、退出
 */
public class BackPopupWindow extends PopupWindow {

    /**
     * All three buttons share the caller's single listener, so the caller must tell them apart by
     * view id.
     */
    public BackPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        // Inflated without a parent, so the layout root's own size attributes are ignored; width
        // and height are set explicitly below instead.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_back, null);
        view.findViewById(R.id.btn_main_refresh).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_main_clean_data).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_exit).setOnClickListener(itemsOnClick);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup receives key events, so the back key dismisses it instead of reaching
        // the activity.
        setFocusable(true);
    }
}
