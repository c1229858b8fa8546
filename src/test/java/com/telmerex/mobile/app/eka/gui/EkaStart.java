/*
 * Launches the app the way a user would and reports what its main screen shows. BackendStandIn
 * listens on port 8443 and EkaRun reports the network as up. MainActivity is then opened and the
 * main looper drained. The visible text of the view tree is printed, followed by any dialog still
 * showing and the next activity the screen asked for. Finally the decor view is drawn into a
 * bitmap and written out as a PNG.
 */
package com.telmerex.mobile.app.eka.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README: mvn -B test -Dtest=EkaStart): starts the backend stand-in where the app's server environments
 * point (localhost:8443), runs MainActivity under Robolectric as a user launches it, prints what the main screen
 * shows and saves a picture of it to target/eka-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EkaStart {

    @Test
    public void start() throws Exception {
        stubs.backend.BackendStandIn standIn = new stubs.backend.BackendStandIn(8443);
        System.out.println("backend stand-in: " + standIn.getBaseUrl());
        EkaRun.network(true);
        MainActivity main = EkaRun.openMain().get();
        // Runs the work the launch queued on the main looper, so the tree printed and drawn below
        // already reflects it.
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        System.out.println("=== EKA main screen ===");
        print(root);
        // The latest dialog may already be dismissed, so it is printed only while it is still
        // showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("dialog: " + ScreensTest.shown(ShadowDialog.getLatestDialog()));
        }
        // peekNextStartedActivity leaves the intent queued; "-" is printed when the screen started
        // nothing.
        android.content.Intent next = org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity();
        System.out.println("next screen: " + (next == null ? "-" : next.getComponent().getShortClassName()));
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps four bytes per
        // pixel.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/eka-main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/eka-main.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        standIn.stop();
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped with its whole
     * subtree, so text inside a hidden container is never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
