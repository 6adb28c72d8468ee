package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for support-v4's ViewCompat (not served here): the two methods Iconify calls, handed
 * on to androidx.core.view.ViewCompat.
 */
public class ViewCompat {

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }
}
