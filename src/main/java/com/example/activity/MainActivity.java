/*
 * Hosts one WebView that shows the page at URL and links it to native code through a JavaScript
 * bridge named android (ForJS). Bridge calls arrive on a WebView background thread, so they only
 * post message codes to mHandler, which runs on the main thread. mHandler answers by loading
 * javascript: URLs such as getandroidparam or hasDefaultUser, or by clearing the cache and
 * reloading. After each page finishes, saveCookie copies the login cookies into SharedPreferences,
 * and the handler reads them back from there. The back key opens a popup with exit, refresh and
 * clear choices. The EventBus and connectivity registrations made in onCreate are undone in
 * onDestroy.
 */
package com.example.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.example.MessageEvent;
import com.example.caozheng.myapplication.R;
import com.example.utils.MyUtils;
import com.example.utils.SharedPreferencesUtils;
import com.example.views.BackPopupWindow;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to null in onDestroy; handler cases and the refresh button check for null before using
     * it.
     */
    private WebView webView;

    /**
     * mHandler message codes. Each is posted with sendEmptyMessageAtTime(code, 0); an uptime of 0
     * is already past, so the message runs on the next pass of the main looper.
     */
    private static final int GET_DATA = 99;
    private final int SEND_USER_NAME=1005;
    private final int CLEAR_DATA=1103;//清除数据的Handler
    private static final int SERVICE_REPAIR=765;//维修后清除缓存，刷新

    /**
     * Base page to load, and the reference origin for isAppPage: a page counts as the app's own
     * only if its scheme, host and port match this value.
     */
    private final String URL="https://app.example";
    //退出弹出框
    private BackPopupWindow backPopupWindow;
    /**
     * Created on the main thread, so it uses the main looper, where the WebView may be touched;
     * ForJS and EventBus callbacks post codes here instead of calling the WebView directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_DATA:
                    // Stored credentials are sent only to pages of the app's own origin; if
                    // webView is null or the current page is foreign, the request is dropped.
                    if (webView == null || !isAppPage(webView.getUrl())) {
                        break;
                    }
                    // getParam returns the stored value or the empty-string default, cast to
                    // String.
                    String username = (String) SharedPreferencesUtils.getParam(MainActivity.this, "USERNAME", "");
                    String pwd = (String) SharedPreferencesUtils.getParam(MainActivity.this, "PASSWORD", "");
                    // Example: stored ab and 12 give username:ab*pwd:12. JSONObject.quote turns it
                    // into a JavaScript string literal, so quotes or backslashes in the values
                    // stay inside the argument.
                    String getparams="username:"+username+"*pwd:"+pwd;
                    LogUtils.e("前端来拿参数==========username:"+username);
                    webView.loadUrl("javascript:getandroidparam(" + JSONObject.quote(getparams) + ")");
                    break;

                // Clears form data, history and the disk cache before loading URL, so the reload
                // does not come from the old cache.
                case SERVICE_REPAIR:
                    if(webView!=null){
                        webView.clearFormData();
                        webView.clearHistory();
                        webView.clearCache(true);
                        webView.loadUrl(URL);
                    }
                    break;

                case SEND_USER_NAME:
                    String username2= (String) SharedPreferencesUtils.getParam(MainActivity.this, "USERNAME", "");
                    LogUtils.e("SEND_USER_NAME::1"+username2);
                    // An empty name, the getParam default, means no saved user. The page then gets
                    // the bare JavaScript value false; otherwise it gets the quoted name as a
                    // string.
                    if(username2==null||username2.length()<=0){
                        username2="false";
                    }else{
                        username2=JSONObject.quote(username2);
                    }
                    LogUtils.e("SEND_USER_NAME::2"+username2);
                    webView.loadUrl("javascript:hasDefaultUser(" + username2 + ")");
                    break;

                // Asks first. Only the positive button clears stored data through
                // MyUtils.clearData and reloads URL with a clean WebView; the negative button just
                // closes the dialog.
                case CLEAR_DATA:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_title);
                    builder.setMessage(R.string.clean);
                    builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyUtils.clearData(MainActivity.this);
                            webView.clearFormData();
                            webView.clearHistory ();
                            webView.clearCache(true);
                            webView.loadUrl(URL);//清除缓存，刷新登录页面
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                    break;
            }
        }
    };

    /**
     * A null URL, e.g. webView.getUrl() before any page has loaded, is never the app page. Scheme
     * and host are compared ignoring case, and port exactly. Uri.getPort gives -1 when no port is
     * written, so a page on the same host with an explicit :443 fails, and so does one using http
     * instead of https.
     */
    private boolean isAppPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri app = Uri.parse(URL);
        return app.getScheme() != null && app.getScheme().equalsIgnoreCase(page.getScheme())
                && app.getHost() != null && app.getHost().equalsIgnoreCase(page.getHost())
                && app.getPort() == page.getPort();
    }

    /**
     * Written by myNetReceiver: true for Wi-Fi with a positive link speed or for Ethernet, false
     * for mobile. Other network types leave it unchanged. It is static, so it outlives the
     * activity instance.
     */
    private static boolean isWifi=false;

    /**
     * Delivered on the main thread; a CLEAR result runs the same wipe-and-reload as
     * SERVICE_REPAIR.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(MessageEvent messageEvent)throws Exception{
        int result=messageEvent.getResult();
        if(result==MessageEvent.CLEAR){
            mHandler.sendEmptyMessageAtTime(SERVICE_REPAIR,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);


        webView = findViewById(R.id.mWebView);
        //检测网络变化的广播
        IntentFilter mFilter = new IntentFilter();
        // Both registrations here are paired with the unregister calls in onDestroy.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myNetReceiver, mFilter);
        EventBus.getDefault().register(this);

        initWebView();
    }

    /**
     * Configures the WebView and loads URL. The refresh button also calls it when webView is null,
     * so it looks the view up again instead of relying on the field.
     */
    private void initWebView() {
        LogUtils.e("initWebView");
        webView = findViewById(R.id.mWebView);
        webView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Allows remote inspection of the page with browser developer tools on KitKat and
            // later.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // LOAD_DEFAULT uses cached resources when they are still valid under their HTTP headers
        // and fetches them otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.requestFocus();
        // Exposes ForJS to page scripts as window.android. On API 17 and later only methods marked
        // @JavascriptInterface can be reached.
        webView.addJavascriptInterface(new ForJS(this), "android");


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //H5 本地缓存
        webView.getSettings().setDomStorageEnabled(true);
        // Application cache limit: 8 * 1024 * 1024 = 8,388,608 bytes, stored under the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        String databasePath = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        WebSettings settings = webView.getSettings();
        webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色为透明色
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        String userAgent = settings.getUserAgentString();
        // Appends appclient directly to the default user agent with no space, so the agent string
        // ends in ...appclient.
        settings.setUserAgentString(userAgent+"appclient");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the https page may load http subresources without being
            // blocked.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Lays the page out at the width from its viewport meta tag, then zooms out so the whole
        // width fits on the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtils.e( "title-----------------" + title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.e( "页面开始加载" + url);
            }

            // Every certificate error cancels the load instead of proceeding, so the page that
            // failed the check is not shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时取消加载
                handler.cancel();
            }

            // A link outside the app origin is handed to another app with ACTION_VIEW, and
            // returning true keeps this WebView from loading it. startActivity throws
            // ActivityNotFoundException if no app handles the scheme. App links are loaded into
            // this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.e("========" + url);
                if (!isAppPage(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if (url.contains("/Nurse")) {
                }
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Runs after each page load and copies the current login cookies into
            // SharedPreferences for the GET_DATA and SEND_USER_NAME cases.
            @Override
            public void onPageFinished(WebView view, String url) {
                saveCookie();
                LogUtils.e("onPageFinished", "-------onPageFinished-------");
            }


            //打印 webView 请求错误信息
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                LogUtils.e("oooooo");
                // Only logs. The status code is read on Lollipop and later, and the request is
                // printed with its toString.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    LogUtils.e("httperror:::"+request+";;;er"+errorResponse.getStatusCode());
                }

            }


        });

        webView.loadUrl(URL);

    }




    //cookie存在本地
    private void saveCookie() {
        // Reads the cookies for URL. Only when USERPWD is non-empty does it overwrite both
        // USERNAME and PASSWORD, so a page without that cookie keeps the saved pair. Exceptions
        // are caught and printed and do not reach onPageFinished.
        CookieManager instance = CookieManager.getInstance();
        String urlCookieString = null;
        try {
            //获得指定URL下的Cookie
            urlCookieString = instance.getCookie(URL);
            if (urlCookieString != null) {
                // Example: the cookie string USERNAME=ab; USERPWD=12 gives userName ab and userPWD
                // 12.
                String userName = getCookieByName("USERNAME", urlCookieString);
                String userPWD = getCookieByName("USERPWD", urlCookieString);
                LogUtils.e( "保存cookie===" + "USERNAME:" + userName);
                if (!userPWD.equals("")) {
                    SharedPreferencesUtils.setParam(this, "USERNAME", userName);
                    SharedPreferencesUtils.setParam(this, "PASSWORD", userPWD);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Splits the cookie string on semicolons and returns the value of the first pair whose trimmed
     * name exactly equals name, matching case. Returns an empty string when the name is absent.
     */
    private String getCookieByName(String name, String urlCookieString) {
        String[] cookieStr = urlCookieString.split(";");
        String value = "";
        for (int i = 0; i < cookieStr.length; i++) {

            if (name.equals(cookieStr[i].split("=")[0].trim())) {
                // The limit of 2 keeps everything after the first equals sign, so a=b=c gives b=c.
                // A matching pair with no equals sign has no element 1 and throws
                // ArrayIndexOutOfBoundsException, which saveCookie catches.
                value = cookieStr[i].split("=", 2)[1];
                break;
            }
        }
        return value;
    }


    /**
     * Page scripts call these methods on a WebView background thread. Work that touches the
     * WebView goes through mHandler; call and the restart path start activities directly.
     */
    private class ForJS {

        private Context context;

        public ForJS(Context context) {
            this.context = context;
        }

        //拨打电话
        @JavascriptInterface
        public void call(String phoneNambers){
            // Builds a tel: URI from the raw argument and opens the dialler with the number filled
            // in; ACTION_DIAL does not place the call itself.
            Uri uri = Uri.parse("tel:" + phoneNambers);
            LogUtils.e("phoneNumber===" + phoneNambers+";uri:"+uri.toString());
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }


        /**
         * The argument service, with surrounding whitespace ignored, clears stored data at once,
         * queues SERVICE_REPAIR and restarts the launch activity. Any other value only queues the
         * CLEAR_DATA confirmation dialog. A null argument throws NullPointerException at trim.
         */
        @JavascriptInterface
        public void cleanCacheFolder(String data) {
            LogUtils.e("前端清除缓存：cleanCacheFolder" +data);
            if("service".equals(data.trim())){
                MyUtils.clearData(this.context);
                mHandler.sendEmptyMessageAtTime(SERVICE_REPAIR,0);
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                // CLEAR_TOP removes the activities above an existing instance of the launch
                // activity instead of stacking a new one on top.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            }else{
                mHandler.sendEmptyMessageAtTime(CLEAR_DATA,0);
            }
        }

        /**
         * Only queues GET_DATA; the page gets the credentials later through getandroidparam, not
         * as a return value.
         */
        @JavascriptInterface
        public void getData() {
            LogUtils.e("前端要来拿参数了==============");
            mHandler.sendEmptyMessageAtTime(GET_DATA,0);
        }


        /**
         * The answer reaches the page later as a call to hasDefaultUser.
         */
        @JavascriptInterface
        public void isHasUserName(){
            LogUtils.e("SEND_USER_NAME::isHasUserName");
            mHandler.sendEmptyMessageAtTime(SEND_USER_NAME,0);
        }


    }

    //界面返回，退出popupwindow
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never moves through WebView history and never closes the activity directly. Each
        // press builds a new BackPopupWindow at the bottom centre and consumes the key, and the
        // field keeps only the latest popup. Other keys get the default handling.
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK)) {
            backPopupWindow = new BackPopupWindow(this, backPopItemsOnClick);
            //显示窗口
            backPopupWindow.showAtLocation((View) this.findViewById(R.id.mWebView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }



    /**
     * Handles the popup buttons, which share the backPopupWindow field; each button first
     * dismisses the popup if one exists.
     */
    private View.OnClickListener backPopItemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_exit:
                    if (backPopupWindow != null) {
                        backPopupWindow.dismiss();
                    }
                    finish();
                    break;

                // Reloads the current page, or runs the full setup again when webView was set to
                // null in onDestroy.
                case R.id.btn_main_refresh:
                    if (backPopupWindow != null) {
                        backPopupWindow.dismiss();
                    }
                    if(webView!=null){
                        webView.reload();
                    }else{
                        initWebView();
                    }

                    break;

                // Asks for the same confirmation as the CLEAR_DATA handler case before clearing
                // data and reloading URL.
                case R.id.btn_main_clean_data:
                    if (backPopupWindow != null) {
                        backPopupWindow.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_title);
                    builder.setMessage(R.string.clean);
                    builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyUtils.clearData(MainActivity.this);
                            mHandler.sendEmptyMessageAtTime(SERVICE_REPAIR,0);
                            webView.clearFormData();
                            webView.clearHistory();
                            webView.clearCache(true);
                            webView.loadUrl(URL);//清除缓存，刷新登录页面
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    break;
            }
        }
    };


    /**
     * Undoes the EventBus and receiver registrations from onCreate, so neither keeps this finished
     * activity. Setting webView to null after destroy marks it as gone for the null checks
     * elsewhere.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (myNetReceiver != null) {
            unregisterReceiver(myNetReceiver);
        }
        if (webView != null) {
            webView.destroy();
            webView=null;
        }

    }


    //主动监听网络是否连接的广播
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        // Updates isWifi and shows a toast for the new network type. Nothing happens when there is
        // no active or available network.
        private NetworkInfo netInfo;
        private ConnectivityManager mConnectivityManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                    netInfo.getTypeName();
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (netInfo.isConnected()) {
                            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                            int speed = mWifiInfo.getLinkSpeed();
                            LogUtils.e( "speed===" + speed);
                            // getLinkSpeed is in Mbps; a Wi-Fi link counts only when it is
                            // connected with a speed above 0.
                            if (speed > 0) {
                                isWifi = true;
                                Toast.makeText(context, "WiFi网络连接", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        isWifi = true;
                        Toast.makeText(context, "有线网络连接", Toast.LENGTH_SHORT).show();
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isWifi = false;
                        Toast.makeText(context, "移动网络", Toast.LENGTH_SHORT).show();
                    }

                    if (webView != null) {
                    }
                }
            }
        }
    };

}
