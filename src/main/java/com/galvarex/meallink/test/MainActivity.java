/*
 * The app's start: a Capacitor BridgeActivity that registers the three plugins and loads the page
 * configured in assets/capacitor.config.json. A lost WebView renderer is handed on to each plugin's
 * rendererGone(), after which the plugins release every call and MealLinkSafety blocks every load.
 */
package com.galvarex.meallink.test;

import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MealLinkSafetyPlugin.class);
        registerPlugin(MealLinkScannerPlugin.class);
        registerPlugin(MealLinkPhotoPlugin.class);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                ((MealLinkSafetyPlugin) bridge.getPlugin("MealLinkSafety").getInstance()).rendererGone();
                ((MealLinkScannerPlugin) bridge.getPlugin("MealLinkScanner").getInstance()).rendererGone();
                ((MealLinkPhotoPlugin) bridge.getPlugin("MealLinkPhoto").getInstance()).rendererGone();
                // Handled: the app stays up with a dead page instead of being killed.
                return true;
            }
        });
        super.onCreate(savedInstanceState);
    }
}
