/*
 * Every public overload ends in the private show(), which posts the toast to the main looper.
 */
package valnorel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Short toasts from any thread; they are shown on the main thread, with the application context
 * unless a context is given.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(String text) {
        // Uses the application context and the short duration.
        show(ValnorelApp.getContext(), text, Toast.LENGTH_SHORT);
    }

    public static void show(String text, int duration) {
        show(ValnorelApp.getContext(), text, duration);
    }

    public static void show(int resId) {
        show(ValnorelApp.getContext(), resId);
    }

    public static void show(Context context, int resId) {
        // The string is resolved on the calling thread, before anything is posted.
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        show(ValnorelApp.getContext(), resId);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int duration) {
        // With a null context, nothing is posted and the message is lost without notice.
        if (context == null) {
            return;
        }
        // Each call creates its own main-looper Handler, and Toast.makeText runs inside the posted
        // task, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
