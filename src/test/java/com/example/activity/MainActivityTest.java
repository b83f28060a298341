/*
 * Robolectric tests start MainActivity through the package's real launch intent and check its
 * WebView setup, link and SSL handling, the JavaScript bridge "android", the back-key popup,
 * EventBus events and network-change toasts. A login is simulated by setting cookies and firing
 * onPageFinished, and is read back through SharedPreferencesUtils. Results are observed through
 * shadows of the WebView, the application, dialogs and toasts. Every test gets a fresh activity in
 * launch() that is destroyed in destroy().
 */
package com.example.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.example.MessageEvent;
import com.example.MyApplication;
import com.example.caozheng.myapplication.R;
import com.example.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page the activity must load; tests compare the last loaded URL with it to detect a
     * reload back to the start page.
     */
    private static final String URL = "https://app.example";

    private Application app;
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Using the launcher intent proves that the manifest's launcher entry resolves to
     * MainActivity; setup() drives the activity through create, start and resume.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.mWebView);
    }

    /**
     * Destroying each activity takes it through onDestroy before the next test builds another one.
     */
    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void startLoadsTheAppPageThroughMyApplication() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MyApplication);
        assertSame(app, MyApplication.context);
        assertEquals(URL, lastUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The user agent suffix and the bridge name are both fixed strings that the loaded page
        // relies on, so they are asserted exactly.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("appclient"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
        System.out.println("MainActivity shows " + lastUrl() + " with the bridge 'android'");
    }

    @Test
    public void callOpensTheDialer() throws Exception {
        bridge("call", "10086");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    /**
     * With an empty password nothing is saved, so USERNAME still reads as the "" default; only the
     * second login, which has a password, is stored.
     */
    @Test
    public void finishedPageSavesTheLoginOnlyWithAPassword() {
        login("nurse01", "");
        assertEquals("", saved("USERNAME"));
        login("nurse01", "secret");
        assertEquals("nurse01", saved("USERNAME"));
        assertEquals("secret", saved("PASSWORD"));
    }

    /**
     * With user nurse01 and password secret, the payload becomes "username:nurse01*pwd:secret".
     * Once another page is loaded, getData loads nothing, so the last URL stays on that page.
     */
    @Test
    public void getDataHandsTheLoginToTheAppPageOnly() throws Exception {
        login("nurse01", "secret");
        bridge("getData");
        assertEquals("javascript:getandroidparam(\"username:nurse01*pwd:secret\")", lastUrl());
        webView.loadUrl("https://other.example/");
        bridge("getData");
        assertEquals("https://other.example/", lastUrl());
    }

    /**
     * Without a saved user, the page gets a bare false; with one, it gets the name as a quoted
     * string.
     */
    @Test
    public void isHasUserNameSendsTheSavedUserOrFalse() throws Exception {
        bridge("isHasUserName");
        assertEquals("javascript:hasDefaultUser(false)", lastUrl());
        login("nurse01", "secret");
        bridge("isHasUserName");
        assertEquals("javascript:hasDefaultUser(\"nurse01\")", lastUrl());
    }

    /**
     * The argument "service" clears without asking: preferences, cookies and cache files go, the
     * start page reloads, and MainActivity is restarted with FLAG_ACTIVITY_CLEAR_TOP. Loading
     * /list first makes the reload to URL observable.
     */
    @Test
    public void cleanForServiceClearsReloadsAndRestarts() throws Exception {
        login("nurse01", "secret");
        File cached = new File(app.getCacheDir(), "page");
        assertTrue(cached.createNewFile());
        webView.loadUrl(URL + "/list");
        bridge("cleanCacheFolder", "service");
        assertEquals("", saved("USERNAME"));
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertFalse(cached.exists());
        assertEquals(URL, lastUrl());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Any other argument raises a confirmation dialog: the negative button keeps the login, and
     * the positive button clears it and reloads the start page.
     */
    @Test
    public void cleanOtherwiseAsksFirst() throws Exception {
        login("nurse01", "secret");
        bridge("cleanCacheFolder", "page");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("nurse01", saved("USERNAME"));
        webView.loadUrl(URL + "/list");
        bridge("cleanCacheFolder", "page");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", saved("USERNAME"));
        assertEquals(URL, lastUrl());
    }

    /**
     * Each popup button must also dismiss the popup, which pressBack asserts. The clean button
     * goes through the same confirmation dialog as the bridge.
     */
    @Test
    public void backKeyPopupRefreshesCleansAndExits() {
        pressBack(R.id.btn_main_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        login("nurse01", "secret");
        webView.loadUrl(URL + "/list");
        pressBack(R.id.btn_main_clean_data);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", saved("USERNAME"));
        assertEquals(URL, lastUrl());
        pressBack(R.id.btn_exit);
        assertTrue(activity.isFinishing());
    }

    /**
     * An UPLOADING event leaves the page untouched, while CLEAR empties the WebView cache and
     * returns to the start page. idle() lets work posted to the main looper run before the checks.
     */
    @Test
    public void clearEventClearsTheCacheAndReloads() {
        webView.loadUrl(URL + "/list");
        EventBus.getDefault().post(new MessageEvent(MessageEvent.UPLOADING));
        idle();
        assertEquals(URL + "/list", lastUrl());
        EventBus.getDefault().post(new MessageEvent(MessageEvent.CLEAR));
        idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(URL, lastUrl());
    }

    /**
     * While the WiFi info has no link speed set, no toast appears (null). After the speed is set
     * to 54, each connection type yields its own toast text.
     */
    @Test
    public void networkChangesToastTheKind() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertNull(network(ConnectivityManager.TYPE_WIFI));
        shadowOf(wifi).setLinkSpeed(54);
        assertEquals("WiFi网络连接", network(ConnectivityManager.TYPE_WIFI));
        assertEquals("有线网络连接", network(ConnectivityManager.TYPE_ETHERNET));
        assertEquals("移动网络", network(ConnectivityManager.TYPE_MOBILE));
    }

    @Test
    public void linksStayInTheWebViewAndCertificateErrorsCancel() {
        // Links under URL are loaded in this WebView. Other hosts return true, stay unloaded here,
        // and are handed to an external activity as a data URI.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, URL + "/Nurse/list");
        assertEquals(URL + "/Nurse/list", lastUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals(URL + "/Nurse/list", lastUrl());
        assertEquals("https://other.example/", shadowOf(app).getNextStartedActivity().getDataString());
        boolean[] cancelled = {false};
        // This handler only records whether cancel() was called, which is the outcome the client
        // must reach on any SSL error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Invokes a bridge method by reflection, matching a public method with one String parameter
     * per argument. For example, bridge("call", "10086") calls call(String). The looper is then
     * idled so that posted loads and dialogs take effect.
     */
    private void bridge(String method, String... args) throws Exception {
        Object js = shadowOf(webView).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        js.getClass().getMethod(method, types).invoke(js, (Object[]) args);
        idle();
    }

    /**
     * The cookies must be set before onPageFinished for URL, because that callback is where the
     * activity reads them and saves the login.
     */
    private void login(String user, String pwd) {
        CookieManager.getInstance().setCookie(URL, "USERNAME=" + user);
        CookieManager.getInstance().setCookie(URL, "USERPWD=" + pwd);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
    }

    private void pressBack(int button) {
        // Only ACTION_DOWN is sent; the popup must already be showing after it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(button).performClick();
        assertFalse(popup.isShowing());
    }

    /**
     * Clicks a button on the most recent AlertDialog, then idles so that the work the button posts
     * completes.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private String network(int type) {
        // Resetting toasts first means a null result shows that this broadcast produced no toast,
        // rather than returning an earlier one.
        ShadowToast.reset();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity-change broadcast is what triggers the activity's receiver; idle()
        // delivers it on the main looper.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The "" default makes a missing key and a cleared preferences file read the same.
     */
    private String saved(String key) {
        return (String) SharedPreferencesUtils.getParam(app, key, "");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
