/*
 * Shows the combo subscription screen full-screen under a transparent status bar. It reports how
 * it ended through the activity result: 701 when the screen calls close, 702 when the user presses
 * back. A skip request shows the skip confirmation fragment in the same container, with this
 * activity as its close listener.
 */
package com.valnorel.android.billing.v3.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import valnorel.CloseListener;
import valnorel.ComboSkipConfirmationFragment;
import valnorel.ComboSubscriptionScreen;
import valnorel.SubscriptionScreenBase;

public class ComboSubscriptionAdActivity extends BaseAppCompatActivity
        implements CloseListener, SubscriptionScreenBase.Listener {
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.combo_subscription_ad_activity);
        // Applied after setContentView and before the screen fragment is shown.
        applySystemUiFlags();
        ComboSubscriptionScreen.show(this, R.id.combo_subscription_ad_container, true, this);
    }

    private void applySystemUiFlags() {
        // On KitKat, the translucent status flag is the only way to see content under the status
        // bar, because setStatusBarColor exists only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        // Lays the content out behind the status bar while keeping the layout stable when system
        // bars change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared first because a status bar color set while that flag
            // is on is not used.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Changes only the given bits: on ORs them into the window flags, off masks them out, and
     * every other flag is kept.
     */
    public static void setWindowFlag(final Activity activity,
            final int bits,
            boolean on) {
        final Window win = activity.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onSkipRequested() {
        ComboSkipConfirmationFragment.show(this, R.id.combo_subscription_ad_container, this);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The result must be set before super finishes the activity.
        setResult(702, i);

        super.onBackPressed();
    }

    @Override
    public void close() {
        Intent i = new Intent();
        // A different code from the back path, so the caller can tell the two exits apart.
        setResult(701, i);
        finish();
    }
}
