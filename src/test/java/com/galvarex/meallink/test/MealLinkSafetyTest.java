/*
 * Exercises MealLinkSafety through the page bridge: page trust checks, role changes, the location
 * session, external links and the settings screen. A session needs the driver role on the driver
 * page, a confirmed call with the exact policy version, and the coarse location prompt granted. It
 * then yields a session id that getPosition must present. A listener on locationStopped collects
 * the reason each session or role ends, so tests can check that denial, stop, navigation and
 * backgrounding each end it. Fixes come from Robolectric's shadow LocationManager, and timeouts
 * are driven by advancing the shadow clock.
 */
package com.galvarex.meallink.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

public class MealLinkSafetyTest extends PageTest {
    private static final String SAFETY = "MealLinkSafety";
    /**
     * The policy version must match exactly; a version one character off is denied.
     */
    private static final String BEGIN = "{\"confirmed\":true,\"policyVersion\":\"2026-10-18.driver.1\"}";

    private String listen() {
        // The listener's callback id collects one answer per locationStopped event, which reasons
        // then reads back.
        return post(SAFETY, "addListener", "{\"eventName\":\"locationStopped\"}");
    }

    private List<String> reasons(String listener) {
        List<String> reasons = new ArrayList<>();
        for (JSObject event : answers(listener)) reasons.add(event.getString("reason"));
        return reasons;
    }

    /** A driver on the driver page, the network provider on, coarse location granted through the prompt; returns the session id. */
    private String session() {
        // The network provider must be on; a later test turns it off to get unavailable.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        call(SAFETY, "setRole", "{\"role\":\"driver\"}");
        String begin = post(SAFETY, "beginLocation", BEGIN);
        // Coarse location alone is enough for a session, and fixes are then reported as
        // approximate.
        answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return answer(begin).getString("sessionId");
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * age is subtracted from the current time; the tests expect a 1 s old fix to be used and a 60
     * s old one to be refused as unavailable.
     */
    private Location fix(long age) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(25f);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    @Test
    public void getConfigurationRejectsAnUntrustedPage() {
        // Any other origin gets an UNTRUSTED_CONTEXT error rather than data.
        webView.loadUrl("https://other.example/driver");
        assertEquals("UNTRUSTED_CONTEXT", call(SAFETY, "getConfiguration", "{}").getString("message"));
    }

    @Test
    public void setRoleTakesConsumerAnywhereTrustedAndDriverOnlyOnTheDriverPage() {
        // The test starts on the driver page the app loads, so driver is accepted first.
        String listener = listen();
        assertNotNull(call(SAFETY, "setRole", "{\"role\":\"driver\"}"));
        // An unknown role is rejected with the same error as an untrusted page.
        assertEquals("UNTRUSTED_CONTEXT", call(SAFETY, "setRole", "{\"role\":\"admin\"}").getString("message"));
        webView.loadUrl("https://portal-b.example/customer");
        assertEquals("UNTRUSTED_CONTEXT", call(SAFETY, "setRole", "{\"role\":\"driver\"}").getString("message"));
        assertNull(call(SAFETY, "setRole", "{\"role\":\"consumer\"}").getString("message"));
        // Only the two accepted role changes emit events; rejected calls emit none.
        assertEquals(List.of("role-changed", "role-changed"), reasons(listener));
    }

    @Test
    public void beginLocationPromptsThenGrantsATwoHourSession() throws Exception {
        call(SAFETY, "setRole", "{\"role\":\"driver\"}");
        String begin = post(SAFETY, "beginLocation", BEGIN);
        // The call stays pending while the permission prompt is open, and a second begin during
        // that time is busy.
        assertNull(answer(begin));
        assertEquals("busy", call(SAFETY, "beginLocation", BEGIN).getString("status"));
        answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSObject granted = answer(begin);
        assertEquals("granted", granted.getString("status"));
        assertNotNull(granted.getString("sessionId"));
        // 2 h is 7,200,000 ms; expiresAt minus now must land within 1000 ms of it.
        assertEquals(2 * 60 * 60 * 1000L, granted.getLong("expiresAt") - System.currentTimeMillis(), 1000);
    }

    @Test
    public void beginLocationDeniesUnmetConditionsAndARefusedPrompt() {
        // Denied first with no role set, then without confirmed, then with a different policy
        // version.
        assertEquals("denied", call(SAFETY, "beginLocation", BEGIN).getString("status"));
        call(SAFETY, "setRole", "{\"role\":\"driver\"}");
        assertEquals("denied", call(SAFETY, "beginLocation", "{\"policyVersion\":\"2026-10-18.driver.1\"}").getString("status"));
        assertEquals("denied", call(SAFETY, "beginLocation", "{\"confirmed\":true,\"policyVersion\":\"2026-10-17.driver.1\"}").getString("status"));
        String begin = post(SAFETY, "beginLocation", BEGIN);
        // Granting nothing refuses every requested permission, and the denial then offers the
        // settings screen.
        answerPermissions();
        assertEquals("denied", answer(begin).getString("status"));
        assertEquals(Boolean.TRUE, answer(begin).getBool("settingsAvailable"));
    }

    @Test
    public void getPositionAnswersOneFixOfTheLiveSession() throws Exception {
        String position = post(SAFETY, "getPosition", "{\"sessionId\":\"" + session() + "\"}");
        // The fix reaches the pending getPosition through the shadow provider; settle runs the
        // delivery.
        locations().simulateLocation(fix(1000));
        settle();
        JSObject ok = answer(position);
        assertEquals("ok", ok.getString("status"));
        assertEquals(31.23, ok.getDouble("latitude"), 1e-9);
        assertEquals(121.47, ok.getDouble("longitude"), 1e-9);
        assertEquals(25.0, ok.getDouble("accuracy"), 1e-9);
        // capturedAt must be a UTC ISO-8601 time with milliseconds.
        assertTrue(ok.getString("capturedAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(Boolean.TRUE, ok.getBool("approximate"));
    }

    @Test
    public void getPositionWithoutAUsableFixIsUnavailableOrTimesOut() {
        String id = "{\"sessionId\":\"" + session() + "\"}";
        String stale = post(SAFETY, "getPosition", id);
        locations().simulateLocation(fix(60_000));
        settle();
        assertEquals("unavailable", answer(stale).getString("status"));

        String silent = post(SAFETY, "getPosition", id);
        // The timeout is 8000 ms: there is no answer at 7999 ms and a timeout answer one
        // millisecond later.
        later(7_999);
        assertNull(answer(silent));
        later(1);
        assertEquals("timeout", answer(silent).getString("status"));

        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the provider off, the call answers unavailable at once, without waiting.
        assertEquals("unavailable", call(SAFETY, "getPosition", id).getString("status"));
    }

    @Test
    public void getPositionWithAnotherSessionIsDeniedAndEndsTheSession() {
        String session = session();
        String listener = listen();
        // A wrong session id is denied and also ends the live session with reason inactive, so the
        // real id is denied afterwards.
        assertEquals("denied", call(SAFETY, "getPosition", "{\"sessionId\":\"other\"}").getString("status"));
        assertEquals(List.of("inactive"), reasons(listener));
        assertEquals("denied", call(SAFETY, "getPosition", "{\"sessionId\":\"" + session + "\"}").getString("status"));
    }

    @Test
    public void stopLocationEndsTheSession() {
        String session = session();
        String listener = listen();
        assertNotNull(call(SAFETY, "stopLocation", "{}"));
        assertEquals(List.of("stopped"), reasons(listener));
        assertEquals("denied", call(SAFETY, "getPosition", "{\"sessionId\":\"" + session + "\"}").getString("status"));
    }

    @Test
    public void openSettingsOpensThisAppsDetails() {
        assertNotNull(call(SAFETY, "openSettings", "{}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package details.
        assertEquals(Uri.parse("package:com.galvarex.meallink.test"), settings.getData());
    }

    @Test
    public void openExternalLeavesForHttpsAndTelOnly() {
        assertNotNull(call(SAFETY, "openExternal", "{\"url\":\"https://help.example/faq\"}"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // tel links open the dialer with ACTION_DIAL rather than placing a call.
        assertNotNull(call(SAFETY, "openExternal", "{\"url\":\"tel:10086\"}"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        // Script URLs and https URLs carrying user info are both refused as BLOCKED_URL.
        assertEquals("BLOCKED_URL", call(SAFETY, "openExternal", "{\"url\":\"javascript:alert(1)\"}").getString("message"));
        assertEquals("BLOCKED_URL", call(SAFETY, "openExternal", "{\"url\":\"https://user@help.example/\"}").getString("message"));
        // checkActivities makes Robolectric resolve intents only to activities that exist, so
        // mailto, which passes the URL check, finds no handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_EXTERNAL_HANDLER", call(SAFETY, "openExternal", "{\"url\":\"mailto:help@help.example\"}").getString("message"));
    }

    @Test
    public void navigationEndsTheSessionAndOnlyTrustedPagesLoad() {
        String session = session();
        String listener = listen();
        // launchIntent returning false lets the WebView load the page; the trusted customer page
        // loads but ends the session with reason navigation.
        assertFalse(activity.getBridge().launchIntent(Uri.parse("https://portal-b.example/customer")));
        settle();
        assertEquals(List.of("navigation"), reasons(listener));
        assertEquals("denied", call(SAFETY, "beginLocation", BEGIN).getString("status"));
        // Both an unknown origin and the local recovery page are kept out of the WebView.
        assertTrue(activity.getBridge().launchIntent(Uri.parse("https://other.example/")));
        assertTrue(activity.getBridge().launchIntent(Uri.parse("https://localhost/recovery/offline.html")));
        assertEquals("denied", call(SAFETY, "getPosition", "{\"sessionId\":\"" + session + "\"}").getString("status"));
    }

    @Test
    public void goingToTheBackgroundEndsTheSession() {
        session();
        String listener = listen();
        // Stopping the activity ends the session with reason background; start and resume bring it
        // back so closeApp can pause, stop and destroy it from a running state.
        controller.pause().stop();
        settle();
        assertEquals(List.of("background"), reasons(listener));
        controller.start().resume();
    }
}
