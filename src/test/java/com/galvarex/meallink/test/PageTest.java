package com.galvarex.meallink.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts MainActivity with the shipped config and plays the web page: posts calls on the bridge's
 * androidBridge interface as the page does and reads back what the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    /** Every window.Capacitor.fromNative(...) payload, in order. */
    final List<JSObject> answers = new ArrayList<>();
    private int callbacks;

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        settle();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Posts a call as the page does and returns its callback id; the answer lands in answers. */
    String post(String plugin, String method, String options) {
        String id = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id +
            "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return id;
    }

    /** Posts a call and returns its answer: the data when it succeeded, the error otherwise; null when unanswered. */
    JSObject call(String plugin, String method, String options) {
        return answer(post(plugin, method, options));
    }

    /** The last answer to a call, null when there is none. */
    JSObject answer(String callbackId) {
        List<JSObject> found = answers(callbackId);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Every answer to a call (a listener gets one an event): its data, or its error. */
    List<JSObject> answers(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        for (JSObject answer : answers) {
            if (!callbackId.equals(answer.getString("callbackId"))) continue;
            try {
                found.add(answer.getBool("success") ? answer.getJSObject("data", new JSObject()) : answer.getJSObject("error"));
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        return found;
    }

    /** Answers the open permission prompt: the given permissions are granted, the others refused. */
    void answerPermissions(String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The first view of the given type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets time pass on the device's clock, then runs what became due. */
    void later(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    /** Runs the background loopers (the plugin and camera threads) and the main looper until all are idle, keeping every evaluated answer. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) { shadowOf(looper).idle(); busy = true; }
            }
            while (!main.isIdle()) {
                main.runOneTask();
                busy = true;
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != null && script != last && script.startsWith("window.Capacitor.fromNative(")) {
                    try {
                        answers.add(new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
                    } catch (JSONException error) {
                        throw new AssertionError(error);
                    }
                }
                last = script;
            }
        }
    }
}
