/*
 * Test helpers that run the app under Robolectric the way a user would. fresh and backendAt clear
 * the process-wide singletons and point the server settings at a local server, and withBackend
 * combines them with the network coming up. openMain launches MainActivity and answers its
 * permission requests, while follow, back and drawer move between screens as the system and user
 * would. Screens post their work to the main looper, so each step ends by idling it, and await
 * polls a condition while idling until it holds or 20 seconds pass.
 */
package com.telmerex.mobile.app.eka.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.material.navigation.NavigationView;
import com.telmerex.mobile.app.eka.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Test code: runs the app under Robolectric as a user does (network up or down, MainActivity launched, each
 * permission it asks for allowed, drawer items tapped). Used by the screen tests and by EkaStart.
 */
public final class EkaRun {

    private EkaRun() {
    }

    /** Forgets the process-wide singletons of the previous test's application. */
    public static void fresh() throws Exception {
        // Each listed class must declare a static field named instance; nulling it drops the
        // object kept from the previous test's application.
        for (Class<?> c : new Class<?>[] { sdk.facade.SecureSdkFacade.class, app.sdk2.SettingsStore.class,
                app.sdk2.CardManager.class, app.sdk2.SdkWrapper.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** Points both server environments at the backend stand-in's address (a free port in the tests). */
    public static void backendAt(String baseUrl) throws Exception {
        java.lang.reflect.Method load = app.connection.ServerEnvironment.class.getDeclaredMethod("load");
        load.setAccessible(true);
        // The Properties returned by load are changed in place, so both live base URLs name the
        // same server.
        java.util.Properties environments = (java.util.Properties) load.invoke(null);
        environments.setProperty("integration.live.baseUrl", baseUrl);
        environments.setProperty("integration.live.cn.baseUrl", baseUrl);
    }

    /** A fresh app with the network up and the backend stand-in started on a free port; the caller stops it. */
    public static stubs.backend.BackendStandIn withBackend() throws Exception {
        fresh();
        network(true);
        // 0 asks for a free port, and getBaseUrl reports the address actually used.
        stubs.backend.BackendStandIn standIn = new stubs.backend.BackendStandIn(0);
        backendAt(standIn.getBaseUrl());
        return standIn;
    }

    public static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (up) {
            // Up means the active network has the internet capability; down means there is no
            // active network info at all.
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Launches MainActivity and allows what it asks for (the system dialog pauses and resumes it). */
    public static ActivityController<MainActivity> openMain() {
        // Android creates the manifest's providers at process start; Robolectric leaves that to the caller.
        Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider.class).create();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest answered = null;
        // At most three rounds: each round answers the newest request, and the loop stops when
        // there is no request or the same request object comes back, so a request the app never
        // replaces cannot repeat.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            if (request == null || request == answered) {
                break;
            }
            allow(controller.get(), request);
            answered = request;
            // Pausing and resuming stands for the system permission dialog covering the screen,
            // which lets MainActivity make its next request.
            controller.pause().resume();
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    private static void allow(Activity activity, ShadowActivity.PermissionsRequest request) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // the system's permission screen is not a screen of the app
        shadowOf(activity).getNextStartedActivity();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Waits for the backend's answers, running what they post to the main thread. */
    public static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds; between checks it runs main-thread work and sleeps 20 ms so
        // that background threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted along with the answer that satisfied the check.
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back to a screen that another one covered. */
    public static void back(ActivityController<? extends Activity> controller) {
        // A full stop, restart and resume cycle, as when the covering screen finishes.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    public static void drawer(Activity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the activity asked for, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is taken off the queue, so each started screen can be followed only once.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        // setup takes the new screen through create, start and resume with the same intent the app
        // sent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
