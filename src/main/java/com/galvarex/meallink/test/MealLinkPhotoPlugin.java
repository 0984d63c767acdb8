/*
 * Lets the web page take one back-camera photo at a time in a native full-screen dialog and get it
 * back as a downscaled base64 JPEG, or as a status string. A request is checked against config,
 * the exact page URL, a confirmed flag and the busy state. It then goes through the permission
 * prompt, a short wait for the activity to resume, the dialog, the camera opening and preview on a
 * worker thread, and the still capture. The JPEG is re-encoded and returned. All shared fields are
 * changed on the main looper. Every asynchronous callback first checks that its call is still
 * `pending`, and `finish` is the single exit that tears everything down.
 */
package com.galvarex.meallink.test;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The `camera` alias declared here is the name passed to `getPermissionState` and
 * `requestPermissionForAlias` below.
 */
@CapacitorPlugin(name="MealLinkPhoto",permissions=@Permission(alias="camera",strings=Manifest.permission.CAMERA))
public final class MealLinkPhotoPlugin extends Plugin{
/**
 * Configured origins must equal these constants exactly, or `trusted` refuses every request.
 */
private static final String DRIVER="https://portal-a.example";
private static final String CONSUMER="https://portal-b.example";
/**
 * Camera and reader callbacks arrive on the worker thread and are posted here, so plugin state is
 * only read and written on the main thread.
 */
private final Handler main=new Handler(Looper.getMainLooper());
/**
 * `pending` is the single in-flight call and owns all the other resources. `document` is the
 * WebView URL recorded at `begin`, compared later to detect navigation. `supportCapture` selects
 * which page set `trusted` accepts. `orientation` is computed in `startCamera` and used by
 * `takePhoto`.
 */
private PluginCall pending;private String document;private Dialog dialog;private TextureView preview;private CameraDevice device;private CameraCaptureSession session;private ImageReader reader;private HandlerThread thread;private Handler worker;private Runnable timeout;private boolean capturing;private int orientation;private Surface previewSurface;private boolean rendererDead,supportCapture;
/**
 * Converts density-independent units to pixels, rounding; for example, at density 2.75, `dp(20)`
 * gives 55.
 */
private int dp(int v){return Math.round(v*getActivity().getResources().getDisplayMetrics().density);}
/**
 * Matching elsewhere is by whole-string equality, so any extra query parameter or fragment makes
 * the page count as untrusted or changed.
 */
private String current(){return getBridge().getWebView().getUrl();}
// The camera is only offered on the configured driver pages, or for support captures also on the customer pages.
private boolean trusted(boolean support){if(rendererDead||!getConfig().getBoolean("enabled",false)||!DRIVER.equals(getConfig().getString("driverOrigin","")))return false;boolean driver=(DRIVER+"/driver").equals(current())||(DRIVER+"/driver?lang=en").equals(current())||(DRIVER+"/driver?lang=zh-CN").equals(current());if(!support)return driver;if(!getConfig().getBoolean("supportEnabled",false)||!CONSUMER.equals(getConfig().getString("consumerOrigin","")))return false;String[] paths={"/customer","/customer?lang=en","/customer?lang=zh-CN","/customer?mobile-tab=account","/customer?mobile-tab=account&lang=en","/customer?mobile-tab=account&lang=zh-CN","/customer?lang=en&mobile-tab=account","/customer?lang=zh-CN&mobile-tab=account"};for(String path:paths)if((CONSUMER+path).equals(current()))return true;return driver;}
/**
 * Beyond page trust, the activity must be at least RESUMED, so a backgrounded app never opens or
 * keeps the camera.
 */
private boolean active(boolean support){return trusted(support)&&getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);}
/**
 * Uses the mode of the capture currently pending.
 */
private boolean active(){return active(supportCapture);}
/**
 * Builds the `{status: value}` object used for every non-photo result.
 */
private JSObject status(String v){JSObject o=new JSObject();o.put("status",v);return o;}
// Releases every camera resource and settles the pending call exactly once.
private void finish(String value,JSObject result){PluginCall c=pending;pending=null;document=null;capturing=false;supportCapture=false;if(timeout!=null)main.removeCallbacks(timeout);timeout=null;if(session!=null){try{session.close();}catch(Exception ignored){}session=null;}if(device!=null){try{device.close();}catch(Exception ignored){}device=null;}if(reader!=null){try{reader.close();}catch(Exception ignored){}reader=null;}if(previewSurface!=null){previewSurface.release();previewSurface=null;}preview=null;HandlerThread t=thread;thread=null;worker=null;if(t!=null)t.quitSafely();Dialog d=dialog;dialog=null;if(d!=null){d.setOnDismissListener(null);try{d.dismiss();}catch(Exception ignored){}}if(rendererDead){if(c!=null)getBridge().releaseCall(c);return;}if(c!=null&&result==null)result=status(value);if(c!=null){result.put("status",value);c.resolve(result);}}
/**
 * Normal capture; only the configured driver pages qualify.
 */
@PluginMethod public void capture(PluginCall call){begin(call,false);}
/**
 * Reports availability using `trusted` only, not the resumed check, so it answers even while the
 * activity is paused.
 */
@PluginMethod public void getSupportConfiguration(PluginCall call){main.post(()->{if(rendererDead){getBridge().releaseCall(call);return;}JSObject out=new JSObject();out.put("schema",1);out.put("protocol","support-camera-v1");out.put("available",trusted(true));call.resolve(out);});}
/**
 * A wrong or missing protocol string is answered with `denied` before any other check, including
 * the `disabled` one.
 */
@PluginMethod public void captureSupportPhoto(PluginCall call){if(!"support-camera-v1".equals(call.getString("protocol"))){call.resolve(status("denied"));return;}begin(call,true);}
/**
 * The checks run in order: `disabled`, then `denied`, then `busy`, so a second request while one
 * is pending gets `busy` and never replaces the first. The 90-second timeout is armed before
 * permission is requested, so a prompt left open also ends in `timeout`.
 */
private void begin(PluginCall call,boolean support){main.post(()->{if(rendererDead){getBridge().releaseCall(call);return;}if(!getConfig().getBoolean("enabled",false)){call.resolve(status("disabled"));return;}if(!active(support)||!Boolean.TRUE.equals(call.getBoolean("confirmed"))){call.resolve(status("denied"));return;}if(pending!=null){call.resolve(status("busy"));return;}pending=call;supportCapture=support;document=current();capturing=false;timeout=()->finish("timeout",null);main.postDelayed(timeout,90_000);if(getPermissionState("camera")==PermissionState.GRANTED)open(call);else requestPermissionForAlias("camera",call,"cameraPermission");});}
/**
 * Ignores callbacks for a call that is no longer pending. If the page changed during the prompt,
 * the result is `cancelled` even when permission was granted, and a refusal yields `denied`. It
 * then starts polling with attempt 0.
 */
@PermissionCallback private void cameraPermission(PluginCall call){main.post(()->{if(call!=pending)return;if(!trusted(supportCapture)||!current().equals(document)){finish("cancelled",null);return;}if(getPermissionState("camera")!=PermissionState.GRANTED){finish("denied",null);return;}afterPermission(call,0);});}
// Waits briefly for the activity to resume after the permission prompt.
private void afterPermission(PluginCall call,int attempt){if(call!=pending)return;if(!trusted(supportCapture)||!current().equals(document)){finish("cancelled",null);return;}if(active()){open(call);return;}if(attempt>=20){finish("cancelled",null);return;}main.postDelayed(()->afterPermission(call,attempt+1),50);}
/**
 * Rechecks both ownership and the resumed state because time may have passed since `begin`.
 * Cancel, back-press and dismiss all map to `cancelled`. `finish` clears the dismiss listener
 * before dismissing, so its own dismissal does not re-enter. The worker thread is started here,
 * before the surface exists, because `startCamera` needs `worker` once the texture becomes
 * available.
 */
private void open(PluginCall call){if(pending!=call||!active()){finish("cancelled",null);return;}dialog=new Dialog(getActivity());LinearLayout root=new LinearLayout(getActivity());root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(20),dp(20),dp(20),dp(20));root.setBackgroundColor(Color.BLACK);TextView label=new TextView(getActivity());label.setText(supportCapture?"饭有约 · 客服测试拍照\n只拍测试餐品或空白纸；回到留言页预览后再明确发送\nSupport test photo. Review before sending.":"饭有约 · 测试拍照\n只拍空白纸或虚构包裹，避免人脸、住址和车牌\nTest photo: blank paper or fictional packages only");label.setTextColor(Color.WHITE);label.setTextSize(17);root.addView(label);preview=new TextureView(getActivity());root.addView(preview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));Button take=new Button(getActivity());take.setText("拍照 / Take photo");take.setMinHeight(dp(52));take.setOnClickListener(v->takePhoto(call,take));root.addView(take);Button cancel=new Button(getActivity());cancel.setText("取消 / Cancel");cancel.setMinHeight(dp(48));cancel.setOnClickListener(v->finish("cancelled",null));root.addView(cancel);dialog.setContentView(root);dialog.setOnCancelListener(d->{if(pending==call)finish("cancelled",null);});dialog.setOnDismissListener(d->{if(pending==call)finish("cancelled",null);});dialog.show();if(dialog.getWindow()!=null)dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);thread=new HandlerThread("MealLinkPhoto");thread.start();worker=new Handler(thread.getLooper());preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){startCamera(call,s);}public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){}public boolean onSurfaceTextureDestroyed(SurfaceTexture s){if(pending==call)finish("cancelled",null);return true;}public void onSurfaceTextureUpdated(SurfaceTexture s){}});}
/**
 * Posts to main so worker-thread errors resolve only if the same call is still pending.
 */
private void fail(PluginCall call,String reason){main.post(()->{if(pending==call)finish(reason,null);});}
/**
 * Picks the first back-facing camera. JPEG sizes are sorted by area and the last one with a long
 * side of at most 1920 is kept, falling back to the smallest. For example, from 640x480, 1920x1080
 * and 4032x3024 it keeps 1920x1080. Orientation is the sensor angle minus the display rotation,
 * mod 360. With a sensor of 90 and the display at 270, that gives (90-270+360)%360 = 180. A
 * missing sensor value is treated as 90. The preview uses the largest size with a long side of at
 * most 1280, or else the smallest. The photo result is returned only if the activity is still
 * active and the URL is unchanged; otherwise it is `cancelled` with no data.
 */
private void startCamera(PluginCall call,SurfaceTexture texture){try{CameraManager manager=(CameraManager)getActivity().getSystemService(Context.CAMERA_SERVICE);String id=null;CameraCharacteristics chars=null;for(String cameraId:manager.getCameraIdList()){CameraCharacteristics candidate=manager.getCameraCharacteristics(cameraId);Integer face=candidate.get(CameraCharacteristics.LENS_FACING);if(face!=null&&face==CameraCharacteristics.LENS_FACING_BACK){id=cameraId;chars=candidate;break;}}if(id==null||chars==null)throw new IllegalStateException();StreamConfigurationMap map=chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);if(map==null)throw new IllegalStateException();Size[] captureSizes=map.getOutputSizes(ImageFormat.JPEG);if(captureSizes==null||captureSizes.length==0)throw new IllegalStateException();Arrays.sort(captureSizes,Comparator.comparingLong(s->(long)s.getWidth()*s.getHeight()));Size capture=captureSizes[0];for(Size s:captureSizes)if(Math.max(s.getWidth(),s.getHeight())<=1920)capture=s;if(Math.max(capture.getWidth(),capture.getHeight())>4096)throw new IllegalStateException();int rotation=getActivity().getWindowManager().getDefaultDisplay().getRotation();int displayDegrees=rotation==Surface.ROTATION_90?90:rotation==Surface.ROTATION_180?180:rotation==Surface.ROTATION_270?270:0;Integer sensor=chars.get(CameraCharacteristics.SENSOR_ORIENTATION);orientation=((sensor==null?90:sensor)-displayDegrees+360)%360;reader=ImageReader.newInstance(capture.getWidth(),capture.getHeight(),ImageFormat.JPEG,2);reader.setOnImageAvailableListener(r->{try(Image image=r.acquireLatestImage()){if(image==null)return;ByteBuffer b=image.getPlanes()[0].getBuffer();if(b.remaining()>24*1024*1024)throw new IllegalStateException();byte[] data=new byte[b.remaining()];b.get(data);JSObject out=clean(data);main.post(()->{if(pending==call)finish(active()&&current().equals(document)?"ok":"cancelled",active()&&current().equals(document)?out:null);});}catch(Exception ex){fail(call,"unavailable");}},worker);Size[] previewSizes=map.getOutputSizes(SurfaceTexture.class);if(previewSizes==null||previewSizes.length==0)throw new IllegalStateException();Size chosen=null;for(Size s:previewSizes)if(Math.max(s.getWidth(),s.getHeight())<=1280&&(chosen==null||(long)s.getWidth()*s.getHeight()>(long)chosen.getWidth()*chosen.getHeight()))chosen=s;if(chosen==null)chosen=Arrays.stream(previewSizes).min(Comparator.comparingLong(s->(long)s.getWidth()*s.getHeight())).get();texture.setDefaultBufferSize(chosen.getWidth(),chosen.getHeight());previewSurface=new Surface(texture);manager.openCamera(id,new CameraDevice.StateCallback(){public void onOpened(CameraDevice d){main.post(()->{if(pending!=call||!active()){d.close();return;}device=d;configure(call,d);});}public void onDisconnected(CameraDevice d){d.close();fail(call,"unavailable");}public void onError(CameraDevice d,int e){d.close();fail(call,"unavailable");}},worker);}catch(Exception ex){fail(call,"unavailable");}}
/**
 * The session is built with both the preview and reader surfaces, so `takePhoto` can target the
 * reader without reconfiguring. The repeating request feeds only the preview. A session that
 * arrives after the call has ended is closed at once.
 */
private void configure(PluginCall call,CameraDevice d){try{d.createCaptureSession(Arrays.asList(previewSurface,reader.getSurface()),new CameraCaptureSession.StateCallback(){public void onConfigured(CameraCaptureSession s){main.post(()->{if(pending!=call||!active()){s.close();return;}session=s;try{CaptureRequest.Builder b=d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);b.addTarget(previewSurface);b.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);s.setRepeatingRequest(b.build(),null,worker);}catch(Exception ex){fail(call,"unavailable");}});}public void onConfigureFailed(CameraCaptureSession s){s.close();fail(call,"unavailable");}},worker);}catch(Exception ex){fail(call,"unavailable");}}
/**
 * `capturing` and the disabled button make repeated taps produce a single capture. The image
 * itself arrives through the reader listener set in `startCamera`, and only a capture failure is
 * handled here.
 */
private void takePhoto(PluginCall call,Button button){if(pending!=call||!active()||session==null||device==null||reader==null||capturing)return;capturing=true;button.setEnabled(false);try{CaptureRequest.Builder builder=device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);builder.addTarget(reader.getSurface());builder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);builder.set(CaptureRequest.JPEG_ORIENTATION,orientation);builder.set(CaptureRequest.JPEG_QUALITY,(byte)85);session.capture(builder.build(),new CameraCaptureSession.CaptureCallback(){public void onCaptureFailed(CameraCaptureSession s,CaptureRequest r,CaptureFailure f){fail(call,"unavailable");}},worker);}catch(Exception ex){fail(call,"unavailable");}}
// Re-encodes the photo upright, at most 1600 px on the long side and 800 KiB, which also drops the original EXIF data.
private JSObject clean(byte[] data)throws Exception{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>8192||bounds.outHeight>8192)throw new IllegalStateException();BitmapFactory.Options decode=new BitmapFactory.Options();decode.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/decode.inSampleSize>2000)decode.inSampleSize*=2;Bitmap source=BitmapFactory.decodeByteArray(data,0,data.length,decode);if(source==null)throw new IllegalStateException();Bitmap oriented=source,scaled=null;try{int rotation=new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix transform=new Matrix();switch(rotation){case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:transform.setScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_180:transform.setRotate(180);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:transform.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:transform.setRotate(90);transform.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_90:transform.setRotate(90);break;case ExifInterface.ORIENTATION_TRANSVERSE:transform.setRotate(270);transform.postScale(-1,1);break;case ExifInterface.ORIENTATION_ROTATE_270:transform.setRotate(270);break;}oriented=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),transform,true);double scale=Math.min(1,1600d/Math.max(oriented.getWidth(),oriented.getHeight()));scaled=Bitmap.createScaledBitmap(oriented,Math.max(1,(int)(oriented.getWidth()*scale)),Math.max(1,(int)(oriented.getHeight()*scale)),true);for(int quality:new int[]{85,70,55,40,25}){ByteArrayOutputStream out=new ByteArrayOutputStream();if(!scaled.compress(Bitmap.CompressFormat.JPEG,quality,out))throw new IllegalStateException();byte[] jpeg=out.toByteArray();if(jpeg.length<=800*1024){JSObject result=new JSObject();result.put("base64",Base64.encodeToString(jpeg,Base64.NO_WRAP));result.put("mime","image/jpeg");result.put("width",scaled.getWidth());result.put("height",scaled.getHeight());return result;}}throw new IllegalStateException();}finally{if(scaled!=null&&scaled!=oriented&&scaled!=source)scaled.recycle();if(oriented!=source)oriented.recycle();source.recycle();}}
/**
 * Ends any pending capture as `cancelled`, then resolves this cancel call itself with no data.
 */
@PluginMethod public void cancel(PluginCall call){main.post(()->{if(rendererDead){getBridge().releaseCall(call);return;}finish("cancelled",null);call.resolve();});}
/**
 * Stopping the activity always ends a capture. With nothing pending, `finish` only releases
 * leftover resources.
 */
@Override protected void handleOnStop(){main.post(()->finish("cancelled",null));}
/**
 * Same teardown as stop, so no camera or thread outlives the activity.
 */
@Override protected void handleOnDestroy(){main.post(()->finish("cancelled",null));}
/**
 * Any load other than the recorded page ends the capture. Returning null leaves the decision about
 * the load itself to the bridge.
 */
@Override public Boolean shouldOverrideLoad(Uri url){if(pending!=null&&!url.toString().equals(document))main.post(()->finish("cancelled",null));return null;}
/**
 * After this, `trusted` is false for every request and `finish` releases calls instead of
 * resolving them, for the life of the plugin.
 */
void rendererGone(){rendererDead=true;finish("cancelled",null);}
}
