/*
 * Builds the premium features list from ProductItem entries, using four row kinds. getItemViewType
 * maps an item's class to a number, and onCreateViewHolder maps that number to a layout and
 * holder. onBindViewHolder then casts both the holder and the item back using the same number, so
 * all three switches must stay in step. Feature rows fill a nested list through
 * ComboFeatureAdapter. Every row styles its button by whether the product is already available,
 * and two row kinds may then relabel it as a free trial.
 */
package valnorel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoiperpremium.android.app.R;

import java.util.Arrays;
import java.util.List;

public class PremiumFeaturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<ProductItem> items;

    public PremiumFeaturesAdapter(Context context, List<ProductItem> allItems) {
        this.context = context;
        this.items = allItems;
    }

    // View types: 1 single purchase, 2 subscription, 3 premium feature, 4 feature list.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2, 3 and 4 share one layout and differ only in their holder, so bind decides what
        // each one shows. Type 0, and any other number, falls back to the single-item layout.
        switch (viewType) {
            case 2:
                View itemView = LayoutInflater.from(context).inflate(R.layout.premium_features_activity_list_features_item, parent, false);
                return new SubsFeaturesViewHolder(itemView);
            case 1:
                itemView = LayoutInflater.from(context).inflate(R.layout.premium_features_activity_list_single_item, parent, false);
                return new SingleItemViewHolder(itemView);
            case 4:
                itemView = LayoutInflater.from(context).inflate(R.layout.premium_features_activity_list_features_item, parent, false);
                return new ItemFeaturesViewHolder(itemView);
            case 3:
                itemView = LayoutInflater.from(context).inflate(R.layout.premium_features_activity_list_features_item, parent, false);
                return new SubsFeaturesWithSubtitleViewHolder(itemView);
            default:
                itemView = LayoutInflater.from(context).inflate(R.layout.premium_features_activity_list_single_item, parent, false);
                return new SingleItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the item rather than read from the holder. The casts below
        // hold only while each number maps to the same holder class as in onCreateViewHolder;
        // otherwise a ClassCastException is thrown.
        final int itemViewType = getItemViewType(position);
        // Type 0 has no case here, so such a row gets the single-item layout but is left unbound.
        switch (itemViewType) {
            case 2:
                ((SubsFeaturesViewHolder) holder).bind((SubscriptionFeatureItem) items.get(position));
                break;
            case 1:
                ((SingleItemViewHolder) holder).bind((PurchasableProduct) items.get(position));
                break;
            case 4:
                ((ItemFeaturesViewHolder) holder).bind((FeatureListItem) items.get(position));
                break;
            case 3:
                ((SubsFeaturesWithSubtitleViewHolder) holder).bind((PremiumFeatureItem) items.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first match wins, so an item that is an instance of
        // several of these classes gets the earlier type. An item matching none of them gets 0.
        final ProductItem item = items.get(position);
        if (item instanceof SubscriptionFeatureItem) {
            return 2;
        } else if (item instanceof PurchasableProduct) {
            return 1;
        } else if (item instanceof PremiumFeatureItem) {
            return 3;
        } else if (item instanceof FeatureListItem) {
            return 4;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row for a FeatureListItem: a title, a subtitle, a nested feature list and one button.
     * styleButton styles the button first, then setupTrialButton.
     */
    class ItemFeaturesViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView featuresList;
        private final Button button;
        private final TextView subtitleView;
        private final TextView titleView;

        ItemFeaturesViewHolder(View itemView) {
            super(itemView);
            featuresList = itemView.findViewById(R.id.product_subs_features_list);
            button = itemView.findViewById(R.id.product_subs_button);
            subtitleView = itemView.findViewById(R.id.product_subs_subtitle);
            titleView = itemView.findViewById(R.id.product_subs_title);
        }

        public void bind(FeatureListItem subscription) {

            titleView.setText(subscription.getTitle(context));
            subtitleView.setText(subscription.getSubtitle(context));
            // Setting a click listener makes the button clickable again. That is why styleButton,
            // which turns clickability off for owned products, has to run after this line.
            button.setOnClickListener(subscription.createClickListener());
            List<String> features = Arrays.asList(subscription.getFeatures(context));
            setupFeatureList(featuresList, features);
            styleButton(button, subscription);
            setupTrialButton(button, subscription);
        }
    }

    /**
     * Row for a PremiumFeatureItem. Its subtitle shows the feature text, and its click listener
     * comes from getClickListener, not createClickListener.
     */
    class SubsFeaturesWithSubtitleViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView featuresList;
        private final Button button;
        private final TextView subtitleView;
        private final TextView titleView;

        SubsFeaturesWithSubtitleViewHolder(View itemView) {
            super(itemView);
            featuresList = itemView.findViewById(R.id.product_subs_features_list);
            button = itemView.findViewById(R.id.product_subs_button);
            subtitleView = itemView.findViewById(R.id.product_subs_subtitle);
            titleView = itemView.findViewById(R.id.product_subs_title);
        }

        public void bind(PremiumFeatureItem subscription) {

            titleView.setText(subscription.getTitle(context));
            subtitleView.setText(subscription.getFeatureText(context));
            List<String> features = Arrays.asList(subscription.getFeatureList(context));
            setupFeatureList(featuresList, features);
            button.setOnClickListener(subscription.getClickListener());
            styleButton(button, subscription);
            setupTrialButton(button, subscription);
        }
    }


    /**
     * Row for a SubscriptionFeatureItem. It styles the button but never applies the trial label.
     */
    class SubsFeaturesViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView featuresList;
        private final Button button;
        private final TextView subtitleView;
        private final TextView titleView;

        SubsFeaturesViewHolder(View itemView) {
            super(itemView);
            featuresList = itemView.findViewById(R.id.product_subs_features_list);
            button = itemView.findViewById(R.id.product_subs_button);
            subtitleView = itemView.findViewById(R.id.product_subs_subtitle);
            titleView = itemView.findViewById(R.id.product_subs_title);
        }

        public void bind(SubscriptionFeatureItem subscription) {
            titleView.setText(subscription.getTitle(context));
            subtitleView.setText(subscription.getSubtitle(context));
            button.setOnClickListener(subscription.createClickListener());
            List<String> features = Arrays.asList(subscription.getFeatures(context));
            setupFeatureList(featuresList, features);
            styleButton(button, subscription);
        }
    }

    /**
     * Row for a PurchasableProduct with no feature list. Its subtitle is the product description.
     */
    class SingleItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final Button button;

        SingleItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.product_single_item_title);
            subtitleView = itemView.findViewById(R.id.product_single_item_subtitle);
            button = itemView.findViewById(R.id.product_single_item_button);
        }

        public void bind(PurchasableProduct product) {
            titleView.setText(product.getTitle(context));
            subtitleView.setText(product.getSubtitle(context));
            button.setOnClickListener(product.createClickListener());
            styleButton(button, product);
        }

    }

    /**
     * A new ComboFeatureAdapter is attached on every bind and highlight is never called on it, so
     * the ticks have their tint cleared. The rows are laid out vertically and not reversed.
     */
    private void setupFeatureList(RecyclerView featuresList, List<String> features) {
        ComboFeatureAdapter adapter = new ComboFeatureAdapter(context, features);
        featuresList.setAdapter(adapter);
        featuresList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * The parameter type is ProductBase, so the FeatureListItem and PremiumFeatureItem values
     * passed here are ProductBase subtypes. This runs after styleButton, so when it sets the
     * free-trial text, that text replaces the label styleButton chose.
     */
    private void setupTrialButton(Button button, ProductBase product) {
        boolean isProductValid = product.isAvailable();
        boolean canTryFree = product.isTrialEligible();
        if (!isProductValid && !canTryFree) {
            button.setText(R.string.subs_premium_feature_button_free_trial);
        }
    }

    /**
     * Owned and unowned products get different buttons. Both branches replace the background, so a
     * recycled button never keeps the other state's drawable.
     */
    private void styleButton(Button button, ProductItem product) {
        if (product.isAvailable()) {
            button.setBackgroundResource(R.drawable.custom_button_with_stroke);
            // mutate gives this button its own drawable state, so the stroke does not spread to
            // other views that loaded the same drawable. The stroke is 3 pixels wide.
            GradientDrawable bgShape = (GradientDrawable) button.getBackground().mutate();
            bgShape.setStroke(3, ThemeFactory.getInstance().getColor(R.color.purchased_product_stroke_color));
            button.setText(product.getSubscribedLabel(context));
            button.setTextColor(ThemeFactory.getInstance().getColor(R.color.purchased_product_color));
            // This works only because bind already set the click listener; setting it afterwards
            // would make the button clickable again.
            button.setClickable(false);
        } else {
            ThemeFactory themeFactory = ThemeFactory.getInstance();
            int themeAccentTextColor = themeFactory.getColor(R.color.reverse_text_color);
            int themeAccentColor = themeFactory.getColor(R.color.accent);
            button.setText(product.getLabel(context));
            button.setTextColor(themeAccentTextColor);
            button.setBackgroundResource(R.drawable.custom_button_with_rounded_corners);
            IconTintUtils.apply(button.getBackground(), R.drawable.custom_button_with_rounded_corners);
            // The accent color is applied as a MULTIPLY filter on a mutated background, so only
            // this button is tinted.
            button.getBackground().mutate().setColorFilter(themeAccentColor, PorterDuff.Mode.MULTIPLY);
            button.invalidate();
        }
        button.invalidate();
    }
}
