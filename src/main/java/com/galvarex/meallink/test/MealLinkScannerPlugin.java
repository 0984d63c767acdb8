/*
 * Runs one QR scan at a time for the driver page in a full-screen dialog holding a ZXing
 * BarcodeView that decodes only QR codes. scan checks the setting, the exact page URL, the resumed
 * state and a confirmation, records the page URL, arms a 90-second timeout, and opens the camera
 * either at once or after the camera permission callback. Every way out, whether a result, cancel,
 * timeout, camera error, navigation or lifecycle stop, goes through finish, which tears down
 * camera and dialog and answers the pending call once.
 */
package com.galvarex.meallink.test;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "MealLinkScanner", permissions = @Permission(alias = "camera", strings = Manifest.permission.CAMERA))
public final class MealLinkScannerPlugin extends Plugin {
    /**
     * trusted requires the configured driverOrigin to equal this constant as well.
     */
    private static final String DRIVER = "https://driver-app.example";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The single scan call in progress and the page URL it started on; finish clears both.
     */
    private PluginCall pending;
    private String document;
    private BarcodeView camera;
    private Dialog dialog;
    private Runnable timeout;
    private boolean rendererDead = false;

    void rendererGone() {
        // The flag is set first so finish releases the pending call instead of resolving it.
        rendererDead = true;
        finish("cancelled", null);
    }

    private String current() {
        return getBridge().getWebView().getUrl();
    }

    private boolean trusted() {
        // The page URL must equal one of three full strings exactly, so any other query, a
        // trailing slash or a fragment fails.
        return !rendererDead && getConfig().getBoolean("enabled", false) &&
            DRIVER.equals(getConfig().getString("driverOrigin", "")) &&
            ((DRIVER + "/driver").equals(current()) ||
            (DRIVER + "/driver?lang=en").equals(current()) ||
            (DRIVER + "/driver?lang=zh-CN").equals(current()));
    }

    private boolean active() {
        // Needs RESUMED, a stricter state than the location plugin's STARTED.
        return trusted() && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private JSObject result(String value) {
        JSObject data = new JSObject();
        data.put("status", value);
        return data;
    }

    private void finish(String value, String code) {
        // Fields are cleared before teardown so that listeners fired by stopping the camera or
        // dismissing the dialog find pending no longer equal to their call. The dismiss listener
        // is removed before dismiss so dismissal does not call back in. Teardown exceptions are
        // ignored so the call is still answered.
        PluginCall call = pending;
        pending = null;
        document = null;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        if (camera != null) {
            try {
                camera.stopDecoding();
                camera.pause();
            } catch (Exception ignored) {}
            camera = null;
        }
        Dialog currentDialog = dialog;
        dialog = null;
        if (currentDialog != null) {
            currentDialog.setOnDismissListener(null);
            try {
                currentDialog.dismiss();
            } catch (Exception ignored) {}
        }
        if (rendererDead) {
            if (call != null) getBridge().releaseCall(call);
        } else if (call != null) {
            JSObject response = result(value);
            // code and format are sent only with "ok".
            if ("ok".equals(value)) {
                response.put("code", code);
                response.put("format", "QR_CODE");
            }
            call.resolve(response);
        }
    }

    @PluginMethod
    public void scan(PluginCall call) {
        main.post(() -> {
            if (rendererDead) { getBridge().releaseCall(call); return; }
            // Checks run in order, so a disabled scanner reports "disabled" before "denied" or
            // "busy".
            if (!getConfig().getBoolean("enabled", false)) { call.resolve(result("disabled")); return; }
            if (!active() || !Boolean.TRUE.equals(call.getBoolean("confirmed"))) { call.resolve(result("denied")); return; }
            if (pending != null) { call.resolve(result("busy")); return; }
            pending = call;
            document = current();
            timeout = () -> finish("timeout", null);
            // Armed before any permission dialog, so a scan left waiting still ends after 90 s.
            main.postDelayed(timeout, 90_000L);
            if (getPermissionState("camera") == PermissionState.GRANTED) open();
            else requestPermissionForAlias("camera", call, "cameraPermission");
        });
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        main.post(() -> {
            // Callbacks for calls that finish already cleared are dropped.
            if (call != pending) return;
            if (!trusted() || !current().equals(document)) {
                finish("cancelled", null);
                return;
            }
            if (getPermissionState("camera") != PermissionState.GRANTED) finish("denied", null);
            else afterPermission(call, 0);
        });
    }

    // Waits up to 20 polls of 50 ms for the activity to resume after the permission dialog
    private void afterPermission(PluginCall call, int attempt) {
        // Twenty polls of 50 ms allow about one second to reach RESUMED before "cancelled"; losing
        // the page or trust ends the scan at once.
        if (pending != call) return;
        if (trusted() && current().equals(document)) {
            if (active()) open();
            else if (attempt < 20) main.postDelayed(() -> afterPermission(call, attempt + 1), 50L);
            else finish("cancelled", null);
        } else {
            finish("cancelled", null);
        }
    }

    private void open() {
        // Runs again after permission and delays, so the state is checked once more; scanningCall
        // lets each listener act only while its own call is pending.
        if (pending == null || !active() || !current().equals(document)) {
            finish("cancelled", null);
            return;
        }
        PluginCall scanningCall = pending;
        try {
            dialog = new Dialog(getActivity());
            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(24, 24, 24, 24);
            root.setBackgroundColor(Color.WHITE);
            TextView label = new TextView(getActivity());
            label.setText("饭有约 · 包裹扫码（测试）\nMealLink · Package QR test\n仅识别包裹码，不保存照片 / QR text only; no photos saved");
            label.setTextColor(Color.BLACK);
            label.setTextSize(18f);
            root.addView(label);
            camera = new BarcodeView(getActivity());
            // Limits decoding to QR codes.
            camera.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
            // Height 0 with weight 1 lets the camera take all the space between the label and the
            // Cancel button.
            root.addView(camera, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            Button cancel = new Button(getActivity());
            cancel.setText("取消 / Cancel");
            cancel.setOnClickListener(view -> finish("cancelled", null));
            root.addView(cancel);
            dialog.setContentView(root);
            // Back press and outside dismissal both end the scan as "cancelled".
            dialog.setOnCancelListener(item -> { if (pending == scanningCall) finish("cancelled", null); });
            dialog.setOnDismissListener(item -> { if (pending == scanningCall) finish("cancelled", null); });
            dialog.show();
            // The dialog fills the screen.
            if (dialog.getWindow() != null) dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            camera.addStateListener(new CameraPreview.StateListener() {
                @Override public void previewSized() {}
                @Override public void previewStarted() {}
                @Override public void previewStopped() {}
                @Override public void cameraError(Exception error) {
                    // Posted so finish runs on the main thread with the other steps.
                    main.post(() -> { if (pending == scanningCall) finish("unavailable", null); });
                }
                @Override public void cameraClosed() {}
            });
            camera.decodeContinuous(new BarcodeCallback() {
                @Override public void possibleResultPoints(List<ResultPoint> points) {}
                @Override
                public void barcodeResult(BarcodeResult barcodeResult) {
                    String text = barcodeResult.getText();
                    // Accepts only "WC4:" followed by 1 to 190 letters, digits or hyphens;
                    // "WC4:abc-12" passes, while "WC4:" or "WC4:a b" is ignored and decoding
                    // continues.
                    if (text == null || !text.matches("WC4:[a-zA-Z0-9-]{1,190}")) return;
                    main.post(() -> {
                        if (pending != scanningCall) return;
                        // A match found after the page changed or the activity left RESUMED is
                        // discarded as "cancelled".
                        if (!active() || !current().equals(document)) finish("cancelled", null);
                        else finish("ok", text);
                    });
                }
            });
            camera.resume();
        } catch (Exception error) {
            // Any failure while building the dialog or starting the camera ends the scan as
            // "unavailable" with full teardown.
            finish("unavailable", null);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(() -> {
            if (rendererDead) { getBridge().releaseCall(call); return; }
            // Resolves even when no scan is pending.
            finish("cancelled", null);
            call.resolve();
        });
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        // Never blocks a load; a load of a different URL cancels a pending scan.
        if (pending != null && !uri.toString().equals(document)) main.post(() -> finish("cancelled", null));
        return null;
    }

    /**
     * Leaving the foreground or being destroyed always cancels the scan.
     */
    @Override protected void handleOnStop() { main.post(() -> finish("cancelled", null)); }
    @Override protected void handleOnDestroy() { main.post(() -> finish("cancelled", null)); }
}
