/*
 * Premium features screen. It lists the purchasable products and, above them, the account's active
 * purchases, and it refreshes both whenever product data, purchases, restores or the legacy
 * product check report back. The product-updated receiver is registered in onCreate and
 * unregistered in onDestroy. onResume re-initializes optional features, checks the push
 * subscription and triggers the legacy check before reloading. The screen also offers a contact
 * mail, a link to manage subscriptions, and a retryable no-connection snackbar. When opened from a
 * call, both the up and back exits restore the in-call state.
 */
package com.valnorel.android.billing.v3.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.valnorel.android.billing.v3.product.ProductUpdatedReceiver;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.util.List;

import valnorel.SnackbarFactory;
import valnorel.AccountsHelper;
import valnorel.Logger;
import valnorel.ToastHelper;
import valnorel.ViewUtils;
import valnorel.ActionBarHelper;
import valnorel.LocalBillingManager;
import valnorel.LegacyProductRegistry;
import valnorel.Product;
import valnorel.ProductItem;
import valnorel.ProductFactory;
import valnorel.PushMonthlyProduct;
import valnorel.PreviousPurchaseAdapter;
import valnorel.PremiumFeaturesAdapter;
import valnorel.ConfigFactory;
import valnorel.DebugFlags;
import valnorel.IncomingCallHandler;
import valnorel.NetworkConnection;
import valnorel.OemResponseHandler;

public class PremiumFeaturesActivity
        extends BaseAppCompatActivity implements ProductUpdatedReceiver.ProductUpdatedListener,
        LocalBillingManager.PurchaseListener,
        LocalBillingManager.PurchasesChangedListener,
        Product.PurchaseFlowListener {

    /**
     * Created in setupPreviousPurchaseList; each reloadUi swaps in a fresh list of active items.
     */
    private PreviousPurchaseAdapter previousPurchaseAdapter;
    /**
     * Built once in setupProductList with the full product list; later reloads only redraw it.
     */
    private PremiumFeaturesAdapter productAdapter;
    /**
     * Kept only so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver productUpdatedReceiver;
    /**
     * Set from the launching intent; when true, up and back call restoreInCallState.
     */
    private boolean navigatedFromInCall;
    /**
     * The last snackbar shown, kept so it can be dismissed once the connection is back.
     */
    private Snackbar connectionSnackbar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Runs before either exit below, so the in-call state is restored even when only a
                // fragment is popped.
                restoreInCallState();
                FragmentManager manager = getSupportFragmentManager();
                int backStacks = manager.getBackStackEntryCount();

                if (backStacks > 0) {
                    String name = manager.getBackStackEntryAt(backStacks - 1).getName();

                    // If the subscription fragment is on top, up closes just that fragment and the
                    // activity stays open.
                    if (name != null && name.equals("SubscriptionFragment")) {
                        manager.popBackStack();
                        return true;
                    }
                }

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        restoreInCallState();
        super.onBackPressed();
    }

    @Override
    public void onProductUpdated() {
        // LocalBroadcastManager delivers on the main thread, so the UI can be reloaded directly
        // here.
        reloadUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null is tolerated by unregisterReceiver.
        ProductUpdatedReceiver.unregisterReceiver(productUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        ValnorelApp.getInstance().initOptionalFeatures();

        PushMonthlyProduct pushMonthlyProduct = new PushMonthlyProduct();
        pushMonthlyProduct.checkSubscriptionStatus();

        loadPurchaseState();
        reloadUi();

        // The snackbar is anchored to the screen's base view here, but to the contact button in
        // onCreate.
        showConnectionSnackbar(findViewById(R.id.premium_features_activity_base));
    }

    @Override
    public void onPurchasesChanged() {
        // May be called off the main thread, so the adapter work is posted to the UI thread.
        runOnUiThread(this::reloadUi);
    }

    @Override
    public void onPurchaseLaunched(Product product, SkuDetails details) {
        if (DebugFlags.isEnabled()) {
            Logger.debug("PremiumFeaturesActivity", "LaunchPurchaseFlowFinished onFinish : ");
        }

        // Only with config flag 2408 on does this register for purchase changes and query them;
        // the result comes back through onPurchasesChanged.
        if (ConfigFactory.getConfig().getBoolean(2408)) {
            LocalBillingManager mgr = LocalBillingManager.getInstance(this);
            mgr.setPurchasesChangedListener(this);
            mgr.queryAllPurchases();
        }
    }

    @Override
    public void onPurchasesRestored() {
        if (DebugFlags.isEnabled()) {
            Logger.debug("PremiumFeaturesActivity", "onConsumeFinished");
        }

        // Restores can report off the main thread too, so the reload is posted like in
        // onPurchasesChanged.
        runOnUiThread(() -> {
            if (DebugFlags.isEnabled()) {
                Logger.debug("PremiumFeaturesActivity", "onConsumeFinished reloadUI");
            }

            reloadUi();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.premium_features_activity);

        productUpdatedReceiver = ProductUpdatedReceiver.registerReceiver(this, this);

        ValnorelApp.getInstance().initOptionalFeatures();

        View screenWait = ViewUtils.findView(this, R.id.screen_wait);
        if (screenWait != null) {
            screenWait.setVisibility(View.GONE);
        }

        // reloadUi dereferences both previousPurchaseAdapter and productAdapter, so both setup
        // methods must run before any reload.
        setupPreviousPurchaseList();

        if (ConfigFactory.getConfig().getBoolean(2607)) {
            Button clearTestPurchases = findViewById(R.id.clear_test_purchases_button_id);
            if (clearTestPurchases != null) {
                clearTestPurchases.setVisibility(View.VISIBLE);
                // The clear button stays hidden unless config flag 2607 is on.
                clearTestPurchases.setOnClickListener(new PremiumFeaturesActivity.ClearTestPurchasesClickListener());
            }
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.initActionBar(actionBar, this);
        }

        // Defaults to false when the launching intent lacks the extra.
        navigatedFromInCall = getIntent().getBooleanExtra("extra_navigation_from_incall", false);

        setupProductList();
        Button contactUs = findViewById(R.id.contact_us_button);
        contactUs.setOnClickListener(v -> contactUs());
        TextView contactUsDesc = findViewById(R.id.contact_us_desc);
        contactUsDesc.setMovementMethod(LinkMovementMethod.getInstance());

        Button managePurchases =
                findViewById(R.id.premium_features_activity_manage_purchases_button);
        managePurchases.setOnClickListener(v -> openManageSubscriptions());

        showConnectionSnackbar(contactUs);
    }

    private void setupProductList() {
        RecyclerView recyclerView = findViewById(R.id.premium_features_activity_list_products);
        List<ProductItem> items = ProductFactory.getItems();

        productAdapter = new PremiumFeaturesAdapter(this, items);
        recyclerView.setAdapter(productAdapter);

        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Does nothing if there is no network object, or if offline with no anchor. Retry
     * re-initializes features, reloads, and calls this method again with the same anchor, so a new
     * snackbar appears if still offline. Once connected, the last snackbar is dismissed.
     */
    private void showConnectionSnackbar(View anchor) {
        NetworkConnection networkConnection = ValnorelApp.getInstance().networkConnection;
        if (networkConnection == null) {
            return;
        }

        if (!networkConnection.isConnected()) {
            if (anchor == null) {
                return;
            }

            connectionSnackbar
                    = SnackbarFactory
                    .make(anchor, R.string.no_internet_connection_error_message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_retry, view -> {
                        retryConnection();
                        showConnectionSnackbar(anchor);
                    });

            connectionSnackbar.show();
        } else {
            if (connectionSnackbar != null) {
                connectionSnackbar.dismiss();
            }
        }
    }

    private void retryConnection() {
        ValnorelApp.getInstance().initOptionalFeatures();
        reloadUi();
    }

    /**
     * Shows only active items, then hides the section if there are none.
     */
    private void setupPreviousPurchaseList() {
        List<ProductItem> items = ProductFactory.getActiveItems();
        previousPurchaseAdapter = new PreviousPurchaseAdapter(this, items);

        RecyclerView recyclerView = findViewById(R.id.premium_features_activity_list_prev_recycler);
        recyclerView.setAdapter(previousPurchaseAdapter);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(mLayoutManager);

        updatePreviousPurchaseVisibility();
    }

    /**
     * Fetches the active list again instead of reading the adapter; an empty list hides both the
     * title and the list.
     */
    private void updatePreviousPurchaseVisibility() {
        List<ProductItem> items = ProductFactory.getActiveItems();

        RecyclerView recyclerView = findViewById(R.id.premium_features_activity_list_prev_recycler);
        TextView textView = findViewById(R.id.premium_features_activity_list_prev_title);

        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A plain-text send intent to the fixed support recipient with a fixed subject. It is started
     * through AccountsHelper.startActivitySafely, with a message resource for when no app can
     * handle it.
     */
    private void contactUs() {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Need to restore my Premium Features");
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AccountsHelper.startActivitySafely(this, email, R.string.no_activity_to_handle_msg);
    }

    /**
     * Once the registry reports it has been checked, nothing happens. Otherwise a new registry
     * gets a listener that reloads the UI on success and on failure alike.
     */
    private void loadPurchaseState() {
        if (LegacyProductRegistry.isChecked()) {
            return;
        }

        new LegacyProductRegistry().addListener(new OemResponseHandler.OemResponseListener() {
            @Override
            public void onSuccess(String product) {
                reloadUi();
            }

            @Override
            public void onFailure(String product) {
                reloadUi();
            }
        });
    }

    private void reloadUi() {
        // The previous-purchase adapter gets a freshly fetched active list. The product adapter
        // keeps the list it was built with and is only told to redraw.
        previousPurchaseAdapter.setItems(ProductFactory.getActiveItems());
        previousPurchaseAdapter.notifyDataSetChanged();
        updatePreviousPurchaseVisibility();

        productAdapter.notifyDataSetChanged();
    }

    /**
     * An inner class so it can pass the activity as the purchase listener and the toast context.
     */
    class ClearTestPurchasesClickListener implements View.OnClickListener {

        private ClearTestPurchasesClickListener() {
        }

        public void onClick(View view) {
            // Only with config flag 2408 on does the activity become the purchase listener; the
            // toast is shown either way.
            if (ConfigFactory.getConfig().getBoolean(2408)) {
                LocalBillingManager.getInstance(PremiumFeaturesActivity.this).setPurchaseListener(PremiumFeaturesActivity.this);
            }
            ToastHelper.showToast(PremiumFeaturesActivity.this, "Test purchases cleared.");
        }
    }

    private void restoreInCallState() {
        // Only screens opened from a call touch the in-call state, calling updateInCallState with
        // both arguments false.
        if (navigatedFromInCall) {
            IncomingCallHandler.getInstance().updateInCallState(false, false);
        }
    }

    private void openManageSubscriptions() {
        // A web URI for the store's subscription-management page, with this app's package name as
        // a query parameter.
        Uri url = new Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .appendPath("store")
                .appendPath("account")
                .appendPath("subscriptions")
                .appendQueryParameter("package", this.getApplicationInfo().packageName)
                .build();

        Intent browseIntent = new Intent(Intent.ACTION_VIEW, url);
        // Started directly with ACTION_VIEW, unlike the contact mail, which goes through
        // startActivitySafely.
        startActivity(browseIntent);
    }
}
