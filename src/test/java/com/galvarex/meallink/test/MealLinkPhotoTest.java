/*
 * Drives MealLinkPhoto through the page bridge with a shadowed back camera whose still capture
 * returns a prepared JPEG. A capture is posted and the camera prompt is answered. The dialog's
 * preview surface is then made available and its button clicked, and the answer is read back by
 * callback id. Other tests cover the support-photo variant, which needs its protocol and a
 * customer page, plus cancel, busy, denial, a missing camera and navigation away.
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
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Size;
import android.view.TextureView;
import android.widget.Button;

import com.galvarex.meallink.test.stubs.StillCamera;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;

public class MealLinkPhotoTest extends PageTest {
    private static final String PHOTO = "MealLinkPhoto";
    private static final String CONFIRMED = "{\"confirmed\":true}";
    /**
     * captureSupportPhoto needs this protocol name, the same one getSupportConfiguration reports;
     * confirmation alone is denied.
     */
    private static final String SUPPORT = "{\"confirmed\":true,\"protocol\":\"support-camera-v1\"}";

    /** A back camera with a 1920x1080 JPEG size and a 1280x720 preview size, showing a 1920x1080 photo. */
    private void backCamera() {
        // Only the back camera's facing, orientation and output sizes are set; the tests expect a
        // 1920x1080 source to come back downscaled to 1600x900.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // The solid colour fill gives a valid JPEG of known size; StillCamera.show makes it what
        // the next still capture delivers through the image reader.
        Bitmap photo = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        StillCamera.show(jpeg.toByteArray());
    }

    /** Posts a capture with the camera permission granted; the dialog is then open. */
    private String capturing(String method, String options) {
        backCamera();
        String capture = post(PHOTO, method, options);
        // Granting CAMERA resolves the pending permission request, after which the plugin opens
        // its dialog.
        answerPermissions(Manifest.permission.CAMERA);
        return capture;
    }

    /** Makes the open dialog's preview surface available, as the device does. */
    private void preview() {
        TextureView preview = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextureView.class);
        // The real listener gets a portrait 1080x1920 surface, as a device hands over; before this
        // the plugin has no preview to start the camera on.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        settle();
    }

    private void takePhoto() {
        preview();
        // find returns the first Button depth-first in the dialog, which these tests take as the
        // shutter; clicking it runs the still capture.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        settle();
    }

    private void assertPhoto(JSObject photo) {
        assertEquals("ok", photo.getString("status"));
        assertEquals("image/jpeg", photo.getString("mime"));
        byte[] jpeg = Base64.decode(photo.getString("base64"), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // FF D8 is the JPEG start-of-image marker, so the payload is an encoded JPEG and not raw
        // pixels.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // 1920x1080 scaled by 1600/1920 gives 1600x900, keeping the 16:9 ratio; the reported size
        // must match the decoded bounds.
        assertEquals(1600, (int) photo.getInteger("width"));
        assertEquals(900, (int) photo.getInteger("height"));
        assertEquals(1600, bounds.outWidth);
        assertEquals(900, bounds.outHeight);
    }

    @Test
    public void captureReturnsTheDownscaledPhoto() {
        String capture = capturing("capture", CONFIRMED);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        takePhoto();
        assertPhoto(answer(capture));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void supportConfigurationIsAvailableOnCustomerPagesOnly() {
        // A query string on the customer path still counts as a customer page.
        webView.loadUrl("https://portal-b.example/customer?mobile-tab=account");
        assertEquals(Boolean.TRUE, call(PHOTO, "getSupportConfiguration", "{}").getBool("available"));
        webView.loadUrl("https://portal-b.example/orders");
        // Off the customer path the same schema and protocol come back, only with available false.
        JSObject untrusted = call(PHOTO, "getSupportConfiguration", "{}");
        assertEquals(1, (int) untrusted.getInteger("schema"));
        assertEquals("support-camera-v1", untrusted.getString("protocol"));
        assertEquals(Boolean.FALSE, untrusted.getBool("available"));
    }

    @Test
    public void captureSupportPhotoNeedsItsProtocolThenWorksOnACustomerPage() {
        webView.loadUrl("https://portal-b.example/customer");
        // On a customer page, captureSupportPhoto without the protocol and plain capture are both
        // denied; only the full SUPPORT options pass.
        assertEquals("denied", call(PHOTO, "captureSupportPhoto", CONFIRMED).getString("status"));
        assertEquals("denied", call(PHOTO, "capture", CONFIRMED).getString("status"));
        String capture = capturing("captureSupportPhoto", SUPPORT);
        takePhoto();
        assertPhoto(answer(capture));
    }

    @Test
    public void cancelEndsTheRunningCaptureAndClosesTheDialog() {
        String capture = capturing("capture", CONFIRMED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(call(PHOTO, "cancel", "{}"));
        assertEquals("cancelled", answer(capture).getString("status"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void captureIsDeniedUnconfirmedAndBusyWhileOneRuns() {
        assertEquals("denied", call(PHOTO, "capture", "{}").getString("status"));
        String capture = capturing("capture", CONFIRMED);
        // A second capture while the dialog is open is answered busy at once, and the first stays
        // unanswered.
        assertEquals("busy", call(PHOTO, "capture", CONFIRMED).getString("status"));
        assertNull(answer(capture));
    }

    @Test
    public void captureWithoutABackCameraIsUnavailable() {
        // Granting the permission up front skips the prompt; with no camera registered, the
        // capture answers unavailable once the preview surface appears.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String capture = post(PHOTO, "capture", CONFIRMED);
        preview();
        assertEquals("unavailable", answer(capture).getString("status"));
    }

    @Test
    public void navigationAwayCancelsTheCapture() {
        String capture = capturing("capture", CONFIRMED);
        // Loading a trusted page through the bridge still ends the running capture and closes its
        // dialog.
        activity.getBridge().launchIntent(Uri.parse("https://portal-b.example/customer"));
        settle();
        assertEquals("cancelled", answer(capture).getString("status"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
