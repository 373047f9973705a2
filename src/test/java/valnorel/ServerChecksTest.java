/*
 * Runs GoldProduct and PushMonthlyProduct through start with a made-up Google purchase, then
 * checks the flags each leaves once its listener reports failure. Each test blocks on
 * BillingTestSupport.waitFor until onFailed has set an AtomicBoolean, so the asserts run only
 * after the asynchronous check has ended.
 */
package valnorel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** Purchase processing against the licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so nothing left in BillingTestSupport carries over from an
        // earlier one.
        BillingTestSupport.reset();
    }

    /** No developer payload: the one-time purchase is left unverified, to be tried again. */
    @Test
    public void refusedPayloadMarksOneTimePurchaseUnverified() throws Exception {
        GoldProduct gold = new GoldProduct();
        AtomicBoolean failed = new AtomicBoolean();
        gold.start(purchase("valnorel_gold"), new Product.PurchaseListener() {
            @Override
            public void onFailed() {
                failed.set(true);
            }
        });

        BillingTestSupport.waitFor(failed::get);
        assertTrue(gold.isVerifyFailed());
        assertFalse(gold.isValid2());
    }

    /** A subscription the server calls not valid is not retried. */
    @Test
    public void refusedSubscriptionIsNotValid() throws Exception {
        PushMonthlyProduct push = new PushMonthlyProduct();
        // Set beforehand so the assert below shows the refusal clears the flag rather than never
        // setting it.
        push.setVerifyFailed(true);
        AtomicBoolean failed = new AtomicBoolean();
        push.start(purchase("valnorel_monthly"), new Product.PurchaseListener() {
            @Override
            public void onFailed() {
                failed.set(true);
            }
        });

        BillingTestSupport.waitFor(failed::get);
        assertFalse(push.isVerifyFailed());
        assertFalse(push.isValid2());
    }

    private static PurchaseInfo purchase(String sku) throws Exception {
        // The order id, token and signature are fixed, so the two tests' purchases differ only in
        // product id; acknowledged is true.
        return new GooglePurchaseInfo(new Purchase("{\"orderId\":\"GPA.7\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-7\",\"acknowledged\":true}", "c2lnbmF0dXJl"));
    }
}
