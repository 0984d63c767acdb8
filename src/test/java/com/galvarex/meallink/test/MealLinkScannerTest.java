/*
 * Drives MealLinkScanner through the page bridge, with a Robolectric shadow camera under the ZXing
 * BarcodeView. A scan is posted on the scanner's driver page and the camera prompt is answered.
 * The BarcodeView's TextureView then gets a surface, and generated preview frames carrying a QR
 * code are fed to the camera's preview callback until the scan answers. Tests check that only
 * package codes are answered, and that cancel, a refused or unconfirmed scan, a second scan and a
 * missing camera each answer with their own status.
 */
package com.galvarex.meallink.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MealLinkScannerTest extends PageTest {
    private static final String SCANNER = "MealLinkScanner";
    private static final String CONFIRMED = "{\"confirmed\":true}";

    /** The scanner's driver page and a back camera; returns the scan call, its camera permission granted. */
    private String scanning() {
        // The scanner accepts only this exact driver page; the denial test shows that adding a
        // query string is refused.
        webView.loadUrl("https://driver-app.example/driver");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back-facing camera at index 0 gives the legacy Camera API, which BarcodeView opens, a
        // device to open.
        ShadowCamera.addCameraInfo(0, back);
        String scan = post(SCANNER, "scan", CONFIRMED);
        answerPermissions(Manifest.permission.CAMERA);
        return scan;
    }

    /** Makes the preview surface of the open dialog's BarcodeView available, as the device does. */
    private BarcodeView preview() {
        BarcodeView barcodeView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), BarcodeView.class);
        TextureView texture = find(barcodeView, TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        // The surface is set on the TextureView before the listener fires, so the view and the
        // listener hold the same texture.
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        settle();
        return barcodeView;
    }

    /** Shows the camera a QR code holding text, frame after frame, until the scan is answered or 2 s pass. */
    private void show(BarcodeView barcodeView, String text, String scan) throws Exception {
        // The CameraManager inside CameraInstance is reached by reflection because its getter is
        // not accessible; its preview size and camera are needed to build and deliver frames.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        CameraManager camera = (CameraManager) manager.invoke(barcodeView.getCameraInstance());
        int width = camera.getNaturalPreviewSize().width;
        int height = camera.getNaturalPreviewSize().height;
        // The code takes half the shorter side and is centred: a 1280x720 preview gives side 360,
        // with its corner at (460, 180).
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The frame has YUV 4:2:0 size, a luma plane of width times height plus half as many
        // chroma bytes; 1280x720 gives 1,382,400 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the chroma neutral, so the frame is colourless apart from the luma written
        // below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int codeX = x - (width - side) / 2;
                int codeY = y - (height - side) / 2;
                boolean dark = codeX >= 0 && codeY >= 0 && codeX < side && codeY < side && code.get(codeX, codeY);
                // Only the luma plane is written: dark modules are 0 and everything else 255,
                // which leaves a white quiet zone around the code.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Each attempt delivers one frame, sleeps 50 ms and settles; 40 attempts cap the wait near
        // 2 s, and the loop stops as soon as the scan has an answer.
        for (int attempt = 0; attempt < 40 && answer(scan) == null; attempt++) {
            shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            Thread.sleep(50);
            settle();
        }
    }

    @Test
    public void scanAnswersAPackageCodeAndIgnoresOthers() throws Exception {
        String scan = scanning();
        BarcodeView barcodeView = preview();
        // A URL decodes but is ignored, so the scan stays open and unanswered.
        show(barcodeView, "https://other.example/code", scan);
        assertNull(answer(scan));
        show(barcodeView, "WC4:abc-12", scan);
        JSObject ok = answer(scan);
        assertEquals("ok", ok.getString("status"));
        assertEquals("WC4:abc-12", ok.getString("code"));
        assertEquals("QR_CODE", ok.getString("format"));
        // A successful scan closes its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelEndsTheRunningScanAndClosesTheDialog() {
        String scan = scanning();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(call(SCANNER, "cancel", "{}"));
        assertEquals("cancelled", answer(scan).getString("status"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scanIsDeniedUnconfirmedOffTheDriverPageOrWhenRefused() {
        webView.loadUrl("https://driver-app.example/driver");
        assertEquals("denied", call(SCANNER, "scan", "{}").getString("status"));
        // The query string makes this a different page, so even a confirmed scan is denied.
        webView.loadUrl("https://driver-app.example/driver?lang=fr");
        assertEquals("denied", call(SCANNER, "scan", CONFIRMED).getString("status"));
        webView.loadUrl("https://driver-app.example/driver");
        String scan = post(SCANNER, "scan", CONFIRMED);
        // Refusing the camera prompt answers denied.
        answerPermissions();
        assertEquals("denied", answer(scan).getString("status"));
    }

    @Test
    public void aSecondScanIsBusy() {
        String scan = scanning();
        // A second scan while one is open is busy, and the first remains unanswered.
        assertEquals("busy", call(SCANNER, "scan", CONFIRMED).getString("status"));
        assertNull(answer(scan));
    }

    @Test
    public void scanWithoutACameraIsUnavailable() {
        webView.loadUrl("https://driver-app.example/driver");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String scan = post(SCANNER, "scan", CONFIRMED);
        // With no camera registered the scan still fails only after some settling, so the test
        // settles up to 40 times until the answer arrives.
        for (int attempt = 0; attempt < 40 && answer(scan) == null; attempt++) settle();
        assertEquals("unavailable", answer(scan).getString("status"));
    }
}
