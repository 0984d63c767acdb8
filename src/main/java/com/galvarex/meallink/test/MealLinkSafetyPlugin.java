/*
 * Gates driver location sharing for a Capacitor web app on the page's origin, the role the page
 * declared, foreground state and an explicit confirmation with a matching policy version.
 * beginLocation obtains coarse location permission and opens a two-hour session bound to the exact
 * document URL. getPosition then takes one fix per call through this class's own LocationListener,
 * with an eight-second timeout. invalidate clears the session, the pending calls and the updates
 * on navigation, role change, backgrounding, external links or renderer loss. After rendererGone,
 * later calls are released without an answer.
 */
package com.galvarex.meallink.test;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@CapacitorPlugin(
    name = "MealLinkSafety",
    permissions = {
        @Permission(alias = "coarseLocation", strings = Manifest.permission.ACCESS_COARSE_LOCATION),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public final class MealLinkSafetyPlugin extends Plugin implements LocationListener {
    // Main-looper handler; plugin methods, the permission callback, timeouts and lifecycle hooks
    // post their work here, and location updates are delivered on the same looper, so the fields
    // below change on one thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Starts as consumer; only setRole can make it driver, while navigation and renderer loss put
    // it back to consumer.
    private String role = "consumer";
    // Session id and its expiry in epoch milliseconds are set only by finishPermission; null and 0
    // mean no session.
    private String sessionId = null;
    // URL of the page that started beginLocation; later steps require the current WebView URL to
    // equal it exactly, query included.
    private String documentUrl = null;
    private long expires = 0;
    // The one beginLocation call waiting on a permission result; while set, another beginLocation
    // gets "busy".
    private PluginCall permissionCall;
    // The one getPosition call waiting for a fix; it is answered through finishPoint or
    // invalidate, which null it first so it is resolved once.
    private PluginCall pointCall;
    private LocationManager manager;
    private Runnable timeout;
    // Set by rendererGone and never cleared here; afterwards calls are released rather than
    // resolved and no events are sent.
    private boolean rendererDead = false;

    private JSObject status(String value) {
        JSObject result = new JSObject();
        result.put("status", value);
        return result;
    }

    // Lower-cases scheme and host and drops path, query and fragment, so two URLs on the same site
    // compare equal. Any user info or explicit port gives "", which never equals a configured
    // origin, so such pages count as untrusted.
    private String origin(Uri uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1) return "";
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT);
    }

    // With no page loaded this parses "", which has no scheme, so origin returns "" and allowed is
    // false.
    private Uri current() {
        return Uri.parse(getBridge().getWebView().getUrl() == null ? "" : getBridge().getWebView().getUrl());
    }

    private boolean allowed(Uri uri) {
        String requestOrigin = origin(uri);
        if (getConfig().getBoolean("allowBundledDemo", false)) {
            return requestOrigin.equals("https://localhost") || requestOrigin.equals("capacitor://localhost");
        }
        return requestOrigin.startsWith("https://") &&
            (requestOrigin.equals(getConfig().getString("consumerOrigin", "")) ||
             requestOrigin.equals(getConfig().getString("driverOrigin", "")));
    }

    private boolean driverPage() {
        // In demo mode any allowed page counts as the driver page; otherwise it must be on the
        // configured driver origin.
        if (getConfig().getBoolean("allowBundledDemo", false)) return allowed(current());
        return allowed(current()) && origin(current()).equals(getConfig().getString("driverOrigin", ""));
    }

    private boolean recoveryPage(Uri uri) {
        // Only the two fixed recovery paths on a localhost origin pass, with no query or fragment,
        // and only when allowLocalRecovery is enabled.
        return getConfig().getBoolean("allowLocalRecovery", false) &&
            (origin(uri).equals("https://localhost") || origin(uri).equals("capacitor://localhost")) &&
            uri.getQuery() == null &&
            uri.getFragment() == null &&
            ("/recovery/launch.html".equals(uri.getPath()) || "/recovery/offline.html".equals(uri.getPath()));
    }

    private boolean foreground() {
        // True in STARTED or RESUMED, so a paused but visible activity still counts as foreground.
        return getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    // Returns true once the renderer is gone, after releasing the call from the bridge unanswered;
    // callers then stop.
    private boolean retired(PluginCall call) {
        if (!rendererDead) return false;
        getBridge().releaseCall(call);
        return true;
    }

    // Session fields and the timeout are cleared before pending calls are answered, so nothing
    // still running sees a live session. Pending calls resolve with "cancelled" rather than a
    // rejection, and the page is told the reason through a locationStopped event.
    private void invalidate(String reason) {
        sessionId = null;
        expires = 0;
        documentUrl = null;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        stopUpdates();
        if (permissionCall != null) {
            // Copied and nulled before resolving so the field never points at an answered call.
            PluginCall old = permissionCall;
            permissionCall = null;
            if (rendererDead) getBridge().releaseCall(old);
            else old.resolve(status("cancelled"));
        }
        if (pointCall != null) {
            PluginCall old = pointCall;
            pointCall = null;
            if (rendererDead) getBridge().releaseCall(old);
            else old.resolve(status("cancelled"));
        }
        if (!rendererDead) {
            JSObject event = new JSObject();
            event.put("reason", reason);
            notifyListeners("locationStopped", event);
        }
    }

    @PluginMethod
    public void getConfiguration(PluginCall invocation) {
        // Only allowed pages can read the configured origins; backgroundLocation is always
        // reported false.
        main.post(() -> {
            if (retired(invocation)) return;
            if (!allowed(current())) {
                invocation.reject("UNTRUSTED_CONTEXT");
                return;
            }
            JSObject result = new JSObject();
            result.put("bundledDemo", getConfig().getBoolean("allowBundledDemo", false));
            result.put("consumerOrigin", getConfig().getString("consumerOrigin", ""));
            result.put("driverOrigin", getConfig().getString("driverOrigin", ""));
            result.put("backgroundLocation", false);
            invocation.resolve(result);
        });
    }

    @PluginMethod
    public void setRole(PluginCall invocation) {
        main.post(() -> {
            if (retired(invocation)) return;
            String requested = invocation.getString("role", "");
            // Roles other than consumer and driver are rejected, and driver is only accepted from
            // the driver page.
            if (!allowed(current()) || (!requested.equals("consumer") && !requested.equals("driver")) || (requested.equals("driver") && !driverPage())) {
                invocation.reject("UNTRUSTED_CONTEXT");
                return;
            }
            // Any accepted call, even one that repeats the current role, ends the running session
            // first.
            invalidate("role-changed");
            role = requested;
            invocation.resolve();
        });
    }

    @PluginMethod
    public void beginLocation(PluginCall invocation) {
        main.post(() -> {
            if (retired(invocation)) return;
            // Each unmet condition resolves "denied" instead of rejecting; confirmed must be
            // boolean true and policyVersion must equal the fixed string exactly.
            if (!role.equals("driver") || !driverPage() || !foreground() ||
                !Boolean.TRUE.equals(invocation.getBoolean("confirmed")) ||
                !"2026-10-18.driver.1".equals(invocation.getString("policyVersion"))) {
                invocation.resolve(status("denied"));
                return;
            }
            // Checked after the denial checks, so an unconfirmed request from a wrong page gets
            // "denied", not "busy".
            if (permissionCall != null) {
                invocation.resolve(status("busy"));
                return;
            }
            // Ends any previous session and pending position request before a new one starts.
            invalidate("new-session");
            documentUrl = current().toString();
            permissionCall = invocation;
            // With coarse permission already granted, the dialog is skipped; finishPermission
            // accepts this call because permissionCall was just set to it.
            if (getPermissionState("coarseLocation") == PermissionState.GRANTED) {
                finishPermission(invocation);
                return;
            }
            // Both aliases are asked for so the user may grant precise location, but success later
            // needs only coarse.
            requestPermissionForAliases(new String[] { "coarseLocation", "location" }, invocation, "locationPermissionResult");
        });
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall invocation) {
        // Posted to main like every other step that touches the session fields.
        main.post(() -> finishPermission(invocation));
    }

    private void finishPermission(PluginCall invocation) {
        // Ignores calls that are no longer pending, for example after invalidate or another finish
        // cleared permissionCall.
        if (retired(invocation) || permissionCall != invocation) return;
        permissionCall = null;
        // The permission dialog can take time, so the page, role, foreground state and URL are
        // checked again; permissionCall is already null, so invalidate cannot answer this call a
        // second time.
        if (!foreground() || !role.equals("driver") || !driverPage() || !current().toString().equals(documentUrl)) {
            invalidate("context-changed");
            invocation.resolve(status("cancelled"));
            return;
        }
        if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
            JSObject result = status("denied");
            // Hints that the page may offer openSettings to change the permission.
            result.put("settingsAvailable", true);
            invocation.resolve(result);
            return;
        }
        sessionId = UUID.randomUUID().toString();
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, a two-hour session; expiresAt is sent in epoch
        // milliseconds.
        expires = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
        JSObject result = status("granted");
        result.put("sessionId", sessionId);
        result.put("expiresAt", expires);
        invocation.resolve(result);
    }

    @PluginMethod
    public void getPosition(PluginCall invocation) {
        main.post(() -> {
            if (retired(invocation)) return;
            // The sessionId argument must match the live session, which must not have expired and
            // must belong to the same document URL; any mismatch ends the whole session.
            if (!foreground() || !role.equals("driver") || !driverPage() || sessionId == null || !sessionId.equals(invocation.getString("sessionId")) || expires <= System.currentTimeMillis() || !current().toString().equals(documentUrl)) {
                invalidate("inactive");
                invocation.resolve(status("denied"));
                return;
            }
            if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
                invalidate("permission-revoked");
                invocation.resolve(status("denied"));
                return;
            }
            // Only one fix is requested at a time; a second call waits for none and gets "busy".
            if (pointCall != null) {
                invocation.resolve(status("busy"));
                return;
            }
            manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                invocation.resolve(status("unavailable"));
                return;
            }
            // Set before the provider checks so that every failure below goes through finishPoint
            // and answers this call.
            pointCall = invocation;
            final boolean preciseGranted = getPermissionState("location") == PermissionState.GRANTED;
            try {
                // GPS only with precise permission and an enabled GPS provider; otherwise the network provider
                String provider = preciseGranted && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (!manager.isProviderEnabled(provider)) {
                    finishPoint(status("unavailable"));
                    return;
                }
                // Eight seconds without a fix resolves "timeout". Updates are asked for every 1000
                // ms with no minimum distance, on the main looper, so onLocationChanged runs on
                // the handler's thread.
                timeout = () -> finishPoint(status("timeout"));
                main.postDelayed(timeout, 8000L);
                manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
            } catch (SecurityException error) {
                finishPoint(status("denied"));
            } catch (IllegalArgumentException error) {
                finishPoint(status("unavailable"));
            }
        });
    }

    // Cancels the timeout, removes the listener and answers the pending call once; with no pending
    // call it only tears down.
    private void finishPoint(JSObject result) {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        stopUpdates();
        if (pointCall != null) {
            PluginCall old = pointCall;
            pointCall = null;
            old.resolve(result);
        }
    }

    private void stopUpdates() {
        if (manager != null) {
            try {
                // A SecurityException here is ignored so teardown finishes.
                manager.removeUpdates(this);
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates that arrive after the request is answered are ignored.
        if (pointCall == null) return;
        // A lost context ends the session; invalidate answers the pending call with "cancelled".
        if (!foreground() || sessionId == null || expires <= System.currentTimeMillis() || !role.equals("driver") || !driverPage() || !current().toString().equals(documentUrl)) {
            invalidate("inactive");
            return;
        }
        // Reject fixes older or newer than 30 seconds and fixes without accuracy
        if (Math.abs(System.currentTimeMillis() - location.getTime()) > 30_000L || !location.hasAccuracy()) {
            finishPoint(status("unavailable"));
            return;
        }
        // A new formatter each time, set to UTC, gives an ISO-8601 timestamp with milliseconds and
        // a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        finishPoint(status("ok")
            .put("latitude", location.getLatitude())
            .put("longitude", location.getLongitude())
            .put("accuracy", location.getAccuracy())
            .put("capturedAt", format.format(new Date(location.getTime())))
            .put("approximate", getPermissionState("location") != PermissionState.GRANTED));
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A provider turned off while a request is running ends it as "unavailable".
        finishPoint(status("unavailable"));
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    void rendererGone() {
        // The flag is set first so invalidate releases the pending calls instead of resolving them
        // and sends no event.
        rendererDead = true;
        invalidate("renderer-gone");
        role = "consumer";
    }

    @PluginMethod
    public void stopLocation(PluginCall invocation) {
        // Needs no trust check; it only ends things and always resolves.
        main.post(() -> {
            if (retired(invocation)) return;
            invalidate("stopped");
            invocation.resolve();
        });
    }

    @PluginMethod
    public void openSettings(PluginCall invocation) {
        main.post(() -> {
            if (retired(invocation)) return;
            if (!allowed(current())) {
                invocation.reject("UNTRUSTED_CONTEXT");
                return;
            }
            // Opens this app's system details screen, where location permission can be changed.
            getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())));
            invocation.resolve();
        });
    }

    @PluginMethod
    public void openExternal(PluginCall invocation) {
        main.post(() -> {
            if (retired(invocation)) return;
            Uri destination = Uri.parse(invocation.getString("url", ""));
            String scheme = destination.getScheme();
            // Only https, mailto and tel links without user info leave the app, and only from an
            // allowed page.
            if (!allowed(current()) || destination.getUserInfo() != null || (!"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme))) {
                invocation.reject("BLOCKED_URL");
                return;
            }
            // The session ends before leaving the app, even when no handler is found.
            invalidate("external-navigation");
            try {
                // tel links open the dialer with the number filled in rather than placing the
                // call.
                getActivity().startActivity(new Intent("tel".equals(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, destination));
                invocation.resolve();
            } catch (ActivityNotFoundException error) {
                invocation.reject("NO_EXTERNAL_HANDLER");
            }
        });
    }

    @Override
    public Boolean shouldOverrideLoad(Uri next) {
        // Once the renderer is gone every load is blocked.
        if (rendererDead) return true;
        // Any load of a URL other than the current one ends the session and drops the role to
        // consumer before the target is judged.
        if (!next.toString().equals(current().toString())) {
            invalidate("navigation");
            role = "consumer";
        }
        // null lets the WebView load trusted pages; true blocks everything else
        return allowed(next) || recoveryPage(next) ? null : true;
    }

    @Override
    protected void handleOnStop() {
        // Posted so it runs in order with work already queued on the main thread.
        main.post(() -> invalidate("background"));
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> invalidate("destroyed"));
    }
}
