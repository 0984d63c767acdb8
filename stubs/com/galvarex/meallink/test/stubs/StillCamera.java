/*
 * Stand-in for the device's camera2 still capture (a device is not rebuilt here): Robolectric
 * shadows, registered for every test in src/test/resources/robolectric.properties. A still capture
 * posts one frame to each target surface of its request, which fires the real ImageReader
 * listener, and the reader's image holds in plane 0 the JPEG that the test has shown the camera.
 */
package com.galvarex.meallink.test.stubs;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

public final class StillCamera {
    private static volatile byte[] seen = new byte[0];

    private StillCamera() {}

    /** What the camera sees: the JPEG that its next still capture delivers. */
    public static void show(byte[] jpeg) {
        seen = jpeg;
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) target.unlockCanvasAndPost(target.lockCanvas(null));
            return 1;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer jpeg = ByteBuffer.wrap(seen);
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return jpeg; }
            }};
        }
    }
}
