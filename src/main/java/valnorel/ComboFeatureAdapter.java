/*
 * Shows feature names as rows, each with a title and a tick icon. Each row's view holder applies
 * the adapter-wide highlight state when it binds. Calling highlight switches every row to the
 * reverse text color and tints its tick, because notifyDataSetChanged rebinds all rows. The list
 * passed in is kept by reference, not copied.
 */
package valnorel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoiperpremium.android.app.R;

import java.util.List;

public class ComboFeatureAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<String> features;
    /**
     * One flag covers all rows. Once highlight sets it, nothing in this class clears it again.
     */
    private boolean highlighted = false;

    ComboFeatureAdapter(Context context, List<String> features) {
        this.context = context;
        this.features = features;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.combo_feature_item, parent, false);
        return new ComboFeatureViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String feature = features.get(position);
        if (holder instanceof ComboFeatureViewHolder) {
            ((ComboFeatureViewHolder) holder).bind(feature);
        }
    }

    @Override
    public int getItemCount() {
        return features.size();
    }

    class ComboFeatureViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView titleView;
        private final ImageView tickView;

        ComboFeatureViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.combo_feature_item_title);
            tickView = itemView.findViewById(R.id.combo_feature_item_tick);
            this.itemView = itemView;
        }

        void bind(String item) {
            titleView.setText(item);
            applyHighlight(titleView, tickView);
        }
    }

    public void highlight() {
        highlighted = true;
        // The new state shows only after a rebind, since applyHighlight runs only from bind.
        notifyDataSetChanged();
    }

    private void applyHighlight(TextView textView, ImageView imageView) {
        if (highlighted) {
            int color = context.getResources().getColor(R.color.reverse_text_color);
            textView.setTextColor(color);
            // SRC_ATOP paints the tick in the given color while keeping the tick's shape.
            imageView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            // When not highlighted, only the tick's tint is cleared and the title color is left as
            // it is.
            imageView.getDrawable().clearColorFilter();
        }
    }
}
