/*
 * Points an app's WebView traffic at an HTTP proxy, or removes it, by reflecting into hidden
 * framework classes. On SDK 18 and below it reaches the shared JWebCoreJavaBridge through the
 * WebView's internal fields and calls its updateProxy method with a ProxyProperties object or
 * null. On later versions it writes the JVM http and https proxy properties. It then calls
 * onReceive directly on each registered receiver whose class name contains ProxyChangeListener,
 * passing a PROXY_CHANGE intent. The public methods return false instead of throwing when an
 * exception occurs.
 */
package com.eldaren.email.oauth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.eldaren.email.log.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.util.Properties;

public class ProxyUtils {
    private static final String TAG = ProxyUtils.class.getSimpleName();
    /**
     * reset proxy which sets by setProxy
     *
     * @param webView the WebView instance
     *
     * @return true if reset successful
     */
    public static boolean resetProxy(WebView webView) {
        // Exceptions from either path are swallowed, and a null WebView also yields false.
        try {
            if (webView != null) {
                // SDK 18 and below use the WebViewClassic bridge; anything newer uses system
                // properties plus receiver notification.
                if (Build.VERSION.SDK_INT <= 18)
                    return resetProxyLegacy(webView);
                else
                    return resetProxyModern(webView, "android.app.Application");
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Set proxy to android default WebView
     *
     * @param webView the WebView instance
     *
     * @param host proxy address
     *
     * @param port proxy port
     *
     * @return true if set successful
     */
    public static boolean setProxy(WebView webView, String host, int port) {
        try {
            if (webView != null) {
                // The version split matches resetProxy. On newer versions the given class name is
                // the one whose mLoadedApk field is read from the application context, and the
                // HTTP type is passed because only that type updates the system properties.
                if (Build.VERSION.SDK_INT <= 18)
                    return setProxyLegacy(webView, host, port);
                else
                    return setProxyModern(webView, host, port, "android.app.Application", Proxy.Type.HTTP);

            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }


    private static boolean setProxyLegacy(WebView webView, String host, int port) {
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "Setting proxy with 4.1 - 4.3 API.");
        }
        try {
            // ProxyProperties is built through its (String, int, String) constructor, with null
            // passed as the third argument.
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Class[] cArg = new Class[3];
            cArg[0] = String.class;
            cArg[1] = Integer.TYPE;
            cArg[2] = String.class;
            Constructor proxyProperties = proxyPropertiesClass.getConstructor(cArg);
            Object properties = proxyProperties.newInstance(host, port, null);
            return invokeUpdateProxy(webView, proxyPropertiesClass, properties);
        } catch (Exception e) {
            LogUtils.e(TAG, "Setting proxy with 4.1 - 4.3 API failed with error: " +
                    e.getMessage());
        }
        return false;
    }

    private static boolean resetProxyLegacy(WebView webView) {
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "reset proxy with 4.1 - 4.3 API.");
        }
        try {
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            // Passing null instead of a ProxyProperties object to updateProxy clears the proxy.
            return invokeUpdateProxy(webView, proxyPropertiesClass, null);
        } catch (Exception e) {
            LogUtils.e(TAG, "reset proxy with 4.1 - 4.3 API failed with error: " + e.getMessage());
        }
        return false;
    }

    private static boolean invokeUpdateProxy(WebView webView, Class proxyInfoClass, Object proxyInfo) {
        try {

            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class webViewClass = Class.forName("android.webkit.WebView");
            // fromWebView is static, hence the null receiver; it returns the WebViewClassic behind
            // the given WebView.
            Method m = webViewClassicClass.getDeclaredMethod("fromWebView",
                    webViewClass);
            Object webViewClassic = m.invoke(null, webView);

            // Walks WebViewClassic.mWebViewCore, then WebViewCore.mBrowserFrame, then
            // BrowserFrame.sJavaBridge, reading each field through getFieldValue.
            Field webviewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object webViewCoreObj = getFieldValue(webviewCoreField, webViewClassic);

            Field browserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
            Object browserFrameObj = getFieldValue(browserFrameField, webViewCoreObj);

            // sJavaBridge is static, so Field.get ignores the frame object passed as its target.
            Field javaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
            Object javaBridgeObj = getFieldValue(javaBridgeField, browserFrameObj);

            Class argument[] = new Class[1];
            argument[0] = proxyInfoClass;
            Class jWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            // updateProxy is looked up with the proxy class as its one parameter type, so the same
            // call serves both set and reset.
            Method updateProxyInstance = jWebCoreJavaBridgeClass.getDeclaredMethod(
                    "updateProxy", argument);
            updateProxyInstance.invoke(javaBridgeObj, proxyInfo);

            if (LogUtils.DEBUG) {
                LogUtils.debug(TAG, "Setting proxy with 4.1 - 4.3 API successful!");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean setProxyOnReceivers(String applicationName, Context appContext, String host, int port) {
        try {
            // mLoadedApk is read reflectively from the application context, using the declaring
            // class named by applicationName.
            Field loadedApkField = Class.forName(applicationName)
                    .getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // mReceivers maps to inner maps whose keys are the registered receiver objects, which
            // the loops below walk.
            ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Receivers are chosen by class-name substring, and onReceive is invoked
                    // directly instead of broadcasting the intent.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method m = clazz.getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class});
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        final String CLASS_NAME;
                        final String EXTRA_NAME;
                        // SDK 19 and below put a ProxyProperties under the extra name proxy; later
                        // versions put a ProxyInfo under the PROXY_INFO extra.
                        if (Build.VERSION.SDK_INT <= 19) {
                            CLASS_NAME = "android.net.ProxyProperties";
                            EXTRA_NAME = "proxy";
                        } else {
                            CLASS_NAME = "android.net.ProxyInfo";
                            EXTRA_NAME = "android.intent.extra.PROXY_INFO";
                        }
                        // With an empty host or port 0 the intent carries no proxy extra;
                        // resetProxyModern relies on this by passing an empty host and 0.
                        if (!TextUtils.isEmpty(host) && port != 0) {
                            Class proxyPropertiesClass = Class.forName(CLASS_NAME);
                            Constructor proxyProperties = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
                            proxyProperties.setAccessible(true);
                            Object properties = proxyProperties.newInstance(host, port, null);
                            intent.putExtra(EXTRA_NAME, (Parcelable) properties);
                        }
                        // Each matching receiver is handed its own freshly built intent.
                        m.invoke(rec, appContext, intent);
                    }
                }
            }
            if (LogUtils.DEBUG) {
                LogUtils.debug(TAG, "Setting proxy with >=4.4 API successful!");
            }
            // True is returned even when no receiver matched.
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "Setting proxy with >=4.4 API failed with error: " + e.getMessage());
        }
        return false;
    }

    private static boolean setProxyModern(WebView webView, String host, int port, String className, Proxy.Type proxyType) {
        String oldProxyHost = System.getProperty("http.proxyHost");
        String oldProxyPort = System.getProperty("http.proxyPort");
        Context appContext = null;
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "Setting proxy with >= 4.4 API.");
            LogUtils.debug(TAG, "old address : %s, port : %s", oldProxyHost, oldProxyPort);
        }

        // Receivers are notified only when the current http properties differ from the requested
        // host or port, with the port compared as its decimal string. For example, properties
        // already holding host h and port 8080, for a call with h and 8080, return true at once.
        if (TextUtils.isEmpty(oldProxyHost) || TextUtils.isEmpty(oldProxyPort) || !oldProxyHost.equalsIgnoreCase(host) || !oldProxyPort.equalsIgnoreCase(port + "")) {
            appContext = webView.getContext().getApplicationContext();
            // The https values are captured before they are overwritten, so the failure path below
            // can put them back.
            String oldHttpsHost = System.getProperty("https.proxyHost");
            String oldHttpsPort = System.getProperty("https.proxyPort");
            // Only the HTTP type writes the four properties; other types still notify receivers
            // but leave the properties untouched.
            if (Proxy.Type.HTTP.equals(proxyType)) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", port + "");
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", port + "");
            }
            boolean result = setProxyOnReceivers(className, appContext, host, port);
            if (!result && Proxy.Type.HTTP.equals(proxyType)) {
                // Put the previous values back so a later call with the same address notifies again.
                restoreProperty("http.proxyHost", oldProxyHost);
                restoreProperty("http.proxyPort", oldProxyPort);
                restoreProperty("https.proxyHost", oldHttpsHost);
                restoreProperty("https.proxyPort", oldHttpsPort);
            }
            return result;
        }
        return true;
    }

    private static void restoreProperty(String key, String value) {
        if (value == null) {
            // A null previous value means the property was absent, and System.setProperty rejects
            // null values, so the key is cleared instead.
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static boolean resetProxyModern(WebView webView, String className) {
        if (LogUtils.DEBUG) {
            // These old values are read only for the debug log.
            String oldProxyHost = System.getProperty("http.proxyHost");
            String oldProxyPort = System.getProperty("http.proxyPort");
            LogUtils.debug(TAG, "reset proxy with  >= 4.4 API.");
            LogUtils.debug(TAG, "old address : %s, port : %s", oldProxyHost, oldProxyPort);
        }
        Context appContext = webView.getContext().getApplicationContext();
        // All four proxy properties are removed from the live Properties object before the
        // receivers are told.
        Properties props = System.getProperties();
        props.remove("http.proxyHost");
        props.remove("http.proxyPort");
        props.remove("https.proxyHost");
        props.remove("https.proxyPort");
        // An empty host and port 0 make setProxyOnReceivers send the intent without a proxy extra.
        return setProxyOnReceivers(className, appContext, "", 0);
    }

    private static Object getFieldValue(final Field field, final Object target)
            throws IllegalAccessException {
        // The accessibility flag is forced on for the read and then set back to its previous
        // value.
        final boolean originalAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        final Object result = field.get(target);
        field.setAccessible(originalAccessibleValue);
        return result;
    }

}
