/*
 * Builds a subscription offer fragment from what subclasses supply: products, feature names,
 * premium state, which plans are offered, and header and trial texts. show() stores the terms
 * choice and the close listener on the fragment before committing, and onCreateView reads both
 * when it builds the views. A fragment added any other way keeps the short terms and no skip
 * button. The plan buttons hand the purchase to the product, with the host activity as its flow
 * listener when it is one.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoiperpremium.android.app.R;

import java.util.Arrays;

/**
 * A subscription offer over one of the activity's containers: header, features, the monthly and
 * yearly plans with their prices, the free trial and the subscription terms. A plan's button
 * starts its purchase. A screen that can be closed also offers skip, which the host activity
 * handles as a Listener.
 */
public abstract class SubscriptionScreenBase extends Fragment {

    /**
     * Set only by show(); picks the long terms text in onCreateView.
     */
    private boolean hasPrivacyLong;
    /**
     * When non-null, the skip button is shown and show() adds no back stack entry.
     */
    private CloseListener closeListener;

    /**
     * Also supplies the price in the trial text, even when the monthly plan is not offered.
     */
    public abstract SubscriptionProduct getMonthlyProduct();

    public abstract SubscriptionProduct getYearlyProduct();

    protected abstract String[] getFeatureNames();

    protected abstract boolean isAlreadyPremium();

    protected abstract Product.PurchaseType getPurchaseType();

    /**
     * Whether the monthly plan is offered.
     */
    protected abstract boolean isMonthlyOffered();

    /**
     * Whether the yearly plan is offered.
     */
    protected abstract boolean isYearlyOffered();

    protected abstract int getHeaderRes();

    protected abstract int getTrialDaysRes();

    /**
     * Does nothing when the context has no AppCompatActivity.
     */
    public static void show(Context context, SubscriptionScreenBase fragment, int containerId, boolean hasPrivacyLong, CloseListener closeListener) {
        // With no activity, the fragment is never committed and its fields stay unset.
        AppCompatActivity activity = AccountsHelper.getAppCompatActivity(context);
        if (activity == null) {
            return;
        }
        // These must be set before commit, because onCreateView runs only after the transaction
        // and reads them.
        fragment.hasPrivacyLong = hasPrivacyLong;
        fragment.closeListener = closeListener;
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment);
        // A screen closed through its listener is the activity's whole content; any other goes
        // over the activity's own views, and Back or Up takes it away again.
        if (closeListener == null) {
            transaction.addToBackStack("SubscriptionFragment");
        }
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.subscription_screen, container, false);
        TextView header = rootView.findViewById(R.id.subscription_screen_header);
        header.setText(getHeaderRes());

        ComboFeatureAdapter adapter = new ComboFeatureAdapter(getContext(), Arrays.asList(getFeatureNames()));
        RecyclerView featuresList = rootView.findViewById(R.id.subscription_screen_features);
        featuresList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        featuresList.setAdapter(adapter);
        // Called after the adapter is attached to the list.
        adapter.highlight();

        TextView trial = rootView.findViewById(R.id.subscription_screen_trial);
        Button monthly = rootView.findViewById(R.id.subscription_screen_monthly);
        Button yearly = rootView.findViewById(R.id.subscription_screen_yearly);
        // For a premium user, setupPlan is never called, so neither button gets a label or a click
        // handler and no purchase can start.
        if (isAlreadyPremium()) {
            trial.setText(R.string.label_already_subscribed);
            monthly.setVisibility(View.GONE);
            yearly.setVisibility(View.GONE);
        } else {
            // The trial text resource takes the monthly product's price label as its single format
            // argument.
            trial.setText(getString(getTrialDaysRes(), getMonthlyProduct().getPriceLabel(getContext())));
            setupPlan(monthly, getMonthlyProduct(), isMonthlyOffered(), R.string.subscription_plan_monthly);
            setupPlan(yearly, getYearlyProduct(), isYearlyOffered(), R.string.subscription_plan_yearly);
        }

        TextView terms = rootView.findViewById(R.id.subscription_screen_terms);
        terms.setText(hasPrivacyLong ? R.string.subscription_terms_long : R.string.subscription_terms);

        Button skip = rootView.findViewById(R.id.subscription_screen_skip);
        // Skip depends only on whether a close listener was given.
        skip.setVisibility(closeListener != null ? View.VISIBLE : View.GONE);
        skip.setOnClickListener(v -> {
            // The activity is looked up at click time; a detached fragment or a host that is not a
            // Listener makes the click do nothing.
            if (getActivity() instanceof Listener) {
                ((Listener) getActivity()).onSkipRequested();
            }
        });
        return rootView;
    }

    private void setupPlan(Button button, SubscriptionProduct product, boolean isOffered, int labelRes) {
        // A plan that is not offered is hidden and gets no click handler.
        if (!isOffered) {
            button.setVisibility(View.GONE);
            return;
        }
        Context context = getContext();
        // The label resource takes two amounts: the plan's price, then its monthly price.
        button.setText(getString(labelRes, product.getPrice(context).getAmount(), product.getMonthlyPriceInfo(context).getAmount()));
        button.setOnClickListener(v -> {
            Activity activity = getActivity();
            // When the activity is not a PurchaseFlowListener, the product's flow listener is left
            // as it was.
            if (activity instanceof Product.PurchaseFlowListener) {
                product.setFlowListener((Product.PurchaseFlowListener) activity);
            }
            // The purchase type comes from the subclass, so every plan on one screen uses the same
            // type.
            product.launchPurchaseFlow(activity, getPurchaseType());
        });
    }

    public interface Listener {
        void onSkipRequested();
    }
}
