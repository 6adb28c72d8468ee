/*
 * The test resolves the launcher intent from the package manager, checks that it targets
 * ActivityMain, and starts the activity with it. After idling the looper it walks the window's
 * view tree to print visible texts and renders the decor view into a bitmap written as a PNG.
 * Finally it checks that the app's startup wired up the EventBus index, the Iconify icons and a
 * working BoostEngine.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, prints the texts on screen and saves a screenshot to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startsFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest must name ActivityMain as the launcher activity, or this fails before
        // anything is drawn.
        assertEquals(ActivityMain.class.getName(), launcher.getComponent().getClassName());
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        // Runs posted work so that layout and texts are final before printing and drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // createBitmap throws if the decor view has zero width or height, so layout must have run.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // EventBus's toString reports how many subscriber indexes were added, and exactly one is
        // expected.
        assertTrue(EventBus.getDefault().toString().contains("indexCount=1"));
        assertTrue(Iconify.compute(activity, "{fa-spinner}") instanceof Spanned);
        // Boost must turn on with the fixed output values below, then is switched off again so the
        // engine is not left running.
        assertTrue(BoostEngine.setBoostOn(true, 10));
        BoostEngine.setBoostOn(false, 0);
    }

    /** The host has no audio output: the primary output's rate and burst of a common device. */
    @Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
    public static class ShadowPrimaryOutput extends ShadowAudioSystem {
        /**
         * Fixed values: 192 frames at 48000 Hz is a 4 ms burst.
         */
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    /**
     * Recurses depth first through every child. Only a non-empty TextView that is shown and has
     * some visible area is printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0
                && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("on screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
