/*
 * Lists already purchased products, one row per ProductItem, each showing just its title. setItems
 * swaps the backing list, and the item count and bindings read the new list the next time the view
 * lays out.
 */
package valnorel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoiperpremium.android.app.R;

import java.util.List;

public class PreviousPurchaseAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List<ProductItem> items;

    public PreviousPurchaseAdapter(Context context, List<ProductItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.previous_purchase_item, parent, false);
        return new PurchaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProductItem productItem = items.get(position);
        if (holder instanceof PurchaseViewHolder) {
            ((PurchaseViewHolder) holder).bind(productItem);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only the reference changes and the adapter is not notified here. The caller must call a
     * notify method for the rows on screen to update.
     */
    public void setItems(List<ProductItem> items) {
        this.items = items;
    }

    class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView nameView;

        PurchaseViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.previous_purchase_item_name);
            this.itemView = itemView;
        }

        void bind(ProductItem productItem) {
            // Only the title is shown; labels and availability are not used in this row.
            nameView.setText(productItem.getTitle(context));
        }
    }
}
