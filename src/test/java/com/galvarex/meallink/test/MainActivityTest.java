/*
 * Checks the app as started: the configured driver page loads and each of the three plugins
 * answers a simple call. After the WebView renderer is reported gone, every plugin call goes
 * unanswered and even the trusted driver page is kept from loading.
 */
package com.galvarex.meallink.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class MainActivityTest extends PageTest {
    @Test
    public void startLoadsTheConfiguredPageAndEachPluginAnswers() {
        assertNotNull(activity.getBridge());
        System.out.println("MainActivity loaded " + webView.getUrl());
        // The start page is the driver path on the configured driver origin.
        assertEquals("https://portal-a.example/driver", webView.getUrl());

        JSObject safety = call("MealLinkSafety", "getConfiguration", "{}");
        assertEquals("https://portal-a.example", safety.getString("driverOrigin"));
        assertEquals("https://portal-b.example", safety.getString("consumerOrigin"));
        // Both feature flags are off in the configuration the app starts with.
        assertEquals(Boolean.FALSE, safety.getBool("bundledDemo"));
        assertEquals(Boolean.FALSE, safety.getBool("backgroundLocation"));

        JSObject photo = call("MealLinkPhoto", "getSupportConfiguration", "{}");
        assertEquals(1, (int) photo.getInteger("schema"));
        assertEquals("support-camera-v1", photo.getString("protocol"));
        assertEquals(Boolean.TRUE, photo.getBool("available"));

        assertNotNull(call("MealLinkScanner", "cancel", "{}"));
    }

    @Test
    public void afterRendererLossCallsGoUnansweredAndEveryLoadIsBlocked() {
        // The loss is raised through the WebView's client, the route a renderer crash takes to
        // MainActivity's listener; that listener ignores the detail's values.
        boolean handled = shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        settle();
        assertTrue(handled);
        // Null means no answer was evaluated at all, not that an error reply came back.
        assertNull(call("MealLinkSafety", "getConfiguration", "{}"));
        assertNull(call("MealLinkPhoto", "getSupportConfiguration", "{}"));
        assertNull(call("MealLinkScanner", "cancel", "{}"));
        // True from launchIntent keeps the URL out of the WebView, here even for the trusted
        // driver page.
        assertTrue(activity.getBridge().launchIntent(Uri.parse("https://portal-a.example/driver")));
    }
}
