/*
 * Robolectric tests of the premium features activity, with billing test state reset before each
 * test. They check four things. With nothing bought, the list shows five products and no purchased
 * rows. A G.729 purchase attempt ends in a "not supported" toast and grants no licence. The push
 * row's button opens its subscription screen, which Up removes. A licence-server refusal locks the
 * push product. start() brings the activity up and drains the main looper, and texts() gathers
 * TextView texts recursively.
 */
package com.valnorel.android.billing.v3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import valnorel.BillingTestSupport;
import valnorel.G729Product;
import valnorel.LegacyProductRegistry;
import valnorel.LocalBillingManager;
import valnorel.PushMonthlyProduct;
import valnorel.PushSubscriptionScreen;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {

    @Before
    public void setUp() throws Exception {
        BillingTestSupport.reset();
    }

    @Test
    public void listsTheProductsWithNothingBought() {
        PremiumFeaturesActivity activity = start();

        RecyclerView products = activity.findViewById(R.id.premium_features_activity_list_products);
        // With nothing bought, none of the five rows shows "Purchased" or "Subscribed".
        assertEquals(5, products.getAdapter().getItemCount());
        List<String> texts = texts(products);
        assertTrue(texts.toString(), texts.containsAll(List.of("Combo pack", "Push service", "G.729 codec",
                "H.264 video codec", "Gold", "Buy", "Free trial")));
        assertFalse(texts.contains("Purchased") || texts.contains("Subscribed"));
        // Both the previous-purchases title and the test-purchase clear button stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.premium_features_activity_list_prev_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clear_test_purchases_button_id).getVisibility());
    }

    @Test
    public void buyingEndsUnavailableAndUnlocksNothing() throws Exception {
        // Adds SKU details for codec_g729 at $2.99, so that the product has a price before the
        // screen starts.
        LocalBillingManager.getInstance(ValnorelApp.getContext()).getBillingClient().addSkuDetails(new SkuDetails(
                "{\"productId\":\"codec_g729\",\"type\":\"inapp\",\"price\":\"$2.99\",\"title\":\"G.729\"}"));
        PremiumFeaturesActivity activity = start();

        RecyclerView products = activity.findViewById(R.id.premium_features_activity_list_products);
        // Clicks the buy button in the third row of the list.
        products.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.product_single_item_button).performClick();
        // The billing result arrives asynchronously, so the test waits until the latest toast
        // carries this text.
        BillingTestSupport.waitFor(() -> "In-app billing not supported".equals(ShadowToast.getTextOfLatestToast()));

        // After the failed purchase the G.729 product is still not valid, and the app holds no
        // licence at all.
        assertFalse(new G729Product().isValid2());
        assertFalse(ValnorelApp.getInstance().hasAnyLicense());
    }

    @Test
    public void pushRowOpensItsSubscriptionScreenAndUpClosesIt() {
        PremiumFeaturesActivity activity = start();

        RecyclerView products = activity.findViewById(R.id.premium_features_activity_list_products);
        // Clicks the subscription button in the second row.
        products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.product_subs_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.screen_main);
        assertTrue(screen instanceof PushSubscriptionScreen);
        // The yearly line shows the monthly share: $9.99 / 12 = 0.8325, shown as 0.83.
        assertTrue(texts((ViewGroup) screen.getView()).containsAll(List.of("Unlimited access to all features",
                "Monthly: $0.99", "Yearly: $9.99 (0.83 a month)", "Try the push service free for 7 days.")));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        // Up removes the subscription fragment and leaves the activity running.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.screen_main));
        assertFalse(activity.isFinishing());
    }

    /** On resume the screen asks the licence server; its refusal locks the push plan and finds no v2 products. */
    @Test
    public void licenceServerRefusalLocksPush() throws Exception {
        start();

        // Waits until the push monthly product's status is locked and the legacy registry has
        // finished its check.
        BillingTestSupport.waitFor(() -> new PushMonthlyProduct().getStatus().isLocked() && LegacyProductRegistry.isChecked());
        assertFalse(LegacyProductRegistry.hasProducts());
        // Even after its status is set valid, a push product still does not report isValid2 as
        // true.
        new PushMonthlyProduct().getStatus().setValid();
        assertFalse(new PushMonthlyProduct().isValid2());
    }

    private static PremiumFeaturesActivity start() {
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Buttons are TextViews, so labels such as "Buy" are collected. There is no visibility filter,
     * so hidden views count as well, and for a RecyclerView only the rows currently attached are
     * seen.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }
}
