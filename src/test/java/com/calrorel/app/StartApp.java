/*
 * Test code that launches the app's launcher activity under Robolectric and drains the main looper
 * so posted work such as ad loads has run. The test waits one simulated second and prints visible
 * texts depth-first from the activity window, then from the latest dialog if one is showing. It
 * then copies the window's pixels into a bitmap and saves it as a PNG.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the launcher activity named by the manifest, created and resumed
 * under Robolectric. Run alone (see README), it prints the texts on its first screen and writes
 * target/first-screen.png; the tests start the app through start().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Resolves the activity class from the package's launch intent; setup() creates, starts and
     * resumes it, and idle() runs tasks posted during that.
     */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calrorel.app");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void showFirstScreen() throws Exception {
        Activity activity = start().get();
        // Advances the looper clock so tasks delayed up to one second also run before texts are
        // read.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        printTexts(activity.getWindow().getDecorView());
        // Null when no dialog was ever shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            printTexts(dialog.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback is empty; the idle() after it lets the copy finish before the bitmap is
        // written.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(getMainLooper()));
        shadowOf(getMainLooper()).idle();
        // Fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is hidden or has no on-screen area is skipped with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
