/*
 * Routes the app's traffic through one of two proxies kept in static state: a local proxy server
 * while download support is on, or else the user's configured proxy. applyProxy reads the
 * preferences on each call. It compares them with the flags and the last host and port, then calls
 * setProxy only when the applied proxy must change, or resetProxy to clear it. setProxy pushes the
 * setting into the platform by reflection, along a path chosen per API level. With the local
 * server in use, the user's proxy becomes its upstream in HttpProxyExecutor, resolved on a
 * background thread and checked against a generation counter.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Proxy.Util;

import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Parcelable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Server.HttpProxyExecutor;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Server.HttpProxyServer;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.ReflectionUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

import org.apache.http.HttpHost;

public class ProxyManager {

    /**
     * Message code passed to sendStaticMessage on the API 14 to 18 path of setProxy.
     */
    private static final int PROXY_CHANGED = 193;
    /**
     * Set only in the download branch of applyProxy, which clears enablePublicProxy at the same
     * time; the other branch clears this flag before it sets enablePublicProxy, so the two are
     * never true at once.
     */
    private static boolean enableLocalProxy = false;
    private static boolean enablePublicProxy = false;
    /**
     * Last public proxy passed to setProxy; applyProxy compares against it, with the host ignoring
     * case, to skip reapplying an unchanged setting.
     */
    private static String beforeHost = "";
    private static int beforePort = 0;
    /** Counts upstream proxy updates, so a late lookup thread does not overwrite a newer value. */
    private static int proxyGeneration = 0;

    /**
     * 必要に応じてプロキシを適用します
     */
    public static void applyProxy(final Context context) {

        // With download support the local server proxies the WebView and the user's proxy becomes
        // its upstream; otherwise the user's proxy is applied directly.
        if (App.getPreferenceBoolean("conf_use_download_support", false)) {
            // ダウンロード対応が有効の時は、ローカル用のプロキシを使う
            HttpProxyServer.startServer();
            // Applied only on the first call that enters this mode; later calls just refresh the
            // upstream.
            if (!enableLocalProxy) {
                enableLocalProxy = true;
                enablePublicProxy = false;
                setProxy(context, "localhost", HttpProxyServer.port);
            }
            // Each call here takes a new generation, even when no lookup starts, so a lookup still
            // pending from an earlier call drops its result.
            final int generation;
            synchronized (ProxyManager.class) {
                generation = ++proxyGeneration;
            }
            // Proxyのセットを行う
            if (App.getPreferenceBoolean("conf_general_proxysetting_enable", false)) {
                String host = App.getPreferenceString("conf_general_proxysetting_host", "");
                int    port = App.getPreferenceInt("conf_general_proxysetting_port", 0);
                if (!Is.isBlank(host) && 0 < port) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // InetSocketAddress tries to resolve the host name, which may block on
                            // the network, hence the separate thread.
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                            synchronized (ProxyManager.class) {
                                // Example: call A takes generation 5 and starts a lookup, then
                                // call B takes 6; when A's lookup ends it sees 5 against 6 and
                                // leaves B's value in place.
                                if (generation == proxyGeneration) {
                                    HttpProxyExecutor.proxy = proxy;
                                }
                            }
                        }
                    });
                    thread.start();
                } else {
                    // A blank host or a port of 0 or less means no upstream, so the local server
                    // forwards directly.
                    HttpProxyExecutor.proxy = null;
                }
            } else {
                HttpProxyExecutor.proxy = null;
            }
        } else {
            // Leaving download mode starts with a reset due, which is cancelled below only if a
            // valid public proxy takes over.
            boolean isReset = false;
            // ダウンロード対応が無効の時は、ローカル用のプロキシをリセットする。
            if (enableLocalProxy) {
                isReset = true;
            }
            // 公共用プロキシの設定が有効だったら設定する
            if (App.getPreferenceBoolean("conf_general_proxysetting_enable", false)) {
                String host = App.getPreferenceString("conf_general_proxysetting_host", "");
                int    port = App.getPreferenceInt("conf_general_proxysetting_port", 0);
                if (!Is.isBlank(host) && 0 < port) {
                    isReset = false;
                    // The public proxy replaces any local proxy.
                    enableLocalProxy = false;
                    // すでに有効なら何もしない
                    if (enablePublicProxy && host.equalsIgnoreCase(beforeHost) && beforePort == port) {
                        // 同じなので何もしない
                    } else {
                        enablePublicProxy = true;
                        beforeHost = host;
                        beforePort = port;
                        // Reached when the host or port changed, or when switching from the local
                        // proxy, since enablePublicProxy is still false then.
                        setProxy(context, host, port);
                    }
                } else {
                    // An unusable host or port clears a previously applied public proxy rather
                    // than keeping it.
                    if (enablePublicProxy) {
                        // 前に登録してあったものをリセット
                        isReset = true;
                    }
                }
            } else {
                // 設定が無効なのでリセットするだけ
                if (enablePublicProxy) {
                    isReset = true;
                }
            }
            // 必要に応じてリセットする
            if (isReset) {
                resetProxy(context);
            }
        }
    }

    /**
     * Opens the app's own connections. While the local proxy is set JVM-wide, they go past it the
     * way it forwards requests (through the user's proxy, or direct), so it takes none for a download.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        // Without the local proxy, the default openConnection follows the proxy system properties
        // that setProxyKK writes on API 19 and up.
        return enableLocalProxy ? url.openConnection(HttpProxyExecutor.proxy == null ? Proxy.NO_PROXY : HttpProxyExecutor.proxy) : url.openConnection();
    }

    /**
     * プロキシを適用しているかを返します
     */
    public static boolean isApplyProxy() {
        // False while the local proxy is in use, even when an upstream is set.
        return  enablePublicProxy;
    }

    /**
     * プロキシ設定をリセットします
     */
    public static void resetProxy(Context context){
        if (enableLocalProxy || enablePublicProxy) {
            ProxyManager.setProxy(context, null, 0);
            synchronized (ProxyManager.class) {
                // Stops a lookup thread still running from applyProxy from restoring an upstream
                // after this reset.
                ++proxyGeneration;
            }
            HttpProxyExecutor.proxy = null;
            enableLocalProxy=false;
            enablePublicProxy=false;
        }
    }

    /**
     * 無理やりプロキシを設定します
     */
    @SuppressWarnings({"unused", "rawtypes"})
    private static void setProxy(Context context, String host, int port) {

        // API 19 and up use system properties plus a direct call to proxy-change receivers; API 14
        // to 18 send a WebViewCore message; older versions set the proxy host on the WebView
        // request queue.
        if (Build.VERSION.SDK_INT >= 19) {
            // KitKat以降
            setProxyKK(App.getContext(), host, port);
        } else if (Build.VERSION.SDK_INT >= 14) {
            // ICS以降
            Method sendStaticMessageMethod = ReflectionUtils.getMethod("android.webkit.WebViewCore", "sendStaticMessage", Integer.TYPE, Object.class);
            if (sendStaticMessageMethod != null) {
                sendStaticMessageMethod.setAccessible(true);
                Constructor cons = ReflectionUtils.getConstructor("android.net.ProxyProperties", String.class, int.class, String.class);
                if (cons != null) {
                    Object proxyProperties = null;
                    // exclusion string is null
                    if (host != null) {
                        proxyProperties = ReflectionUtils.newInstance(cons, host, port, null);
                    }
                    // sendStaticMessage is static, hence the null receiver; with a null host the
                    // properties stay null, which clears the proxy.
                    ReflectionUtils.invokeMethod(sendStaticMessageMethod, null, PROXY_CHANGED, proxyProperties);
                }
            }
        } else {
            // ICSより前
            Method method= ReflectionUtils.getMethod("android.webkit.Network", "getInstance", Context.class);
            if (method != null) {
                Object manager = ReflectionUtils.invokeMethod(method, null, context);
                if (manager != null) {
                    Object requestQueueObject = ReflectionUtils.getMemberObject(manager, "mRequestQueue");
                    if(requestQueueObject != null){
                        ReflectionUtils.setMemberObject(requestQueueObject, "mProxyHost", host == null ? null : new HttpHost(host, port, "http"));
                    }
                }
            }
        }
    }

    /**
     * Sets the JVM proxy properties, or clears them for a null host. It then calls onReceive
     * directly, with a PROXY_CHANGE intent, on each receiver registered through the app's
     * LoadedApk whose class name contains ProxyChangeListener. Returns false after logging any
     * exception, with the properties left as written; setProxy ignores the result.
     */
    @SuppressWarnings({"rawtypes","unchecked"})
    private static boolean setProxyKK(Context context, String host, int port) {
        // システムプロパティにプロキシを設定する
        if (host == null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        } else {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port + "");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port + "");
        }

        try {

            Class applictionCls = Class.forName("jp.norletor.pigsty.HabitBrowser.Component.Application.App");
            // getField also searches inherited public fields, so the field need not be declared in
            // App itself.
            Field loadedApkField = applictionCls.getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(context);
            Class loadedApkCls = Class.forName("android.app.LoadedApk");
            Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
            receiversField.setAccessible(true);

            // The loops below treat each value as a map whose keys are the registered receiver
            // objects.
            Map receivers = (Map) receiversField.get(loadedApk);

            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((Map)receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Matches on a class name substring, so every receiver whose name contains it
                    // is called.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        if (Build.VERSION.SDK_INT >= 21) {
                            // From Lollipop ProxyProperties is gone; the listener reads a ProxyInfo
                            // under its own extra, built with a null host when clearing.
                            intent.putExtra("android.intent.extra.PROXY_INFO", ProxyInfo.buildDirectProxy(host, port));
                        } else {
                            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
                            Constructor proxyPropertiesCtor = proxyPropertiesCls.getConstructor(String.class, int.class, String.class);
                            proxyPropertiesCtor.setAccessible(true);
                            Object proxyProperties = proxyPropertiesCtor.newInstance(host, port, null);

                            intent.putExtra("proxy", (Parcelable) proxyProperties);
                        }
                        onReceiveMethod.invoke(rec, context, intent);
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            Util.LogError(ex);
        }
        return false;
    }

}
