/*
 * Robolectric tests of the combo subscription ad activity's flow. Skip replaces the subscription
 * screen in the container with a confirmation fragment; "no" brings the screen back, "yes"
 * finishes with result 701, and back finishes with 702. Billing test state is reset before each
 * test, and clicks drain the main looper so that fragment changes are applied before the next
 * check.
 */
package com.valnorel.android.billing.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnorel.BillingTestSupport;
import valnorel.ComboSkipConfirmationFragment;
import valnorel.ComboSubscriptionScreen;

@RunWith(RobolectricTestRunner.class)
public class ComboSubscriptionAdActivityTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test so that purchases or state from an earlier test cannot leak in.
        BillingTestSupport.reset();
    }

    @Test
    public void skipAsksFirstThenClosesWith701() {
        ComboSubscriptionAdActivity activity = Robolectric.buildActivity(ComboSubscriptionAdActivity.class).setup().get();
        // Lets the fragment transaction from onCreate commit before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ComboSubscriptionScreen);

        click(activity, R.id.subscription_screen_skip);
        assertTrue(shown(activity) instanceof ComboSkipConfirmationFragment);
        click(activity, R.id.combo_skip_confirm_button_no);
        assertTrue(shown(activity) instanceof ComboSubscriptionScreen);

        // The second skip opens the confirmation again, and "yes" ends the activity this time.
        click(activity, R.id.subscription_screen_skip);
        click(activity, R.id.combo_skip_confirm_button_yes);
        assertTrue(activity.isFinishing());
        assertEquals(701, shadowOf(activity).getResultCode());
    }

    @Test
    public void backClosesWith702() {
        ComboSubscriptionAdActivity activity = Robolectric.buildActivity(ComboSubscriptionAdActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(702, shadowOf(activity).getResultCode());
    }

    private static Fragment shown(ComboSubscriptionAdActivity activity) {
        // Whatever fragment currently occupies the container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.combo_subscription_ad_container);
    }

    private static void click(ComboSubscriptionAdActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A click commits its fragment change asynchronously, so the looper is drained before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
