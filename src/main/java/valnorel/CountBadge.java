/*
 * Shows a positive count in a TextView; zero or a negative count hides it with INVISIBLE, which
 * keeps its layout space.
 */
package valnorel;

import android.view.View;
import android.widget.TextView;

public class CountBadge {
    private TextView countView;

    public CountBadge(final TextView view) {
        this.countView = view;
    }

    public void setCount(final int count) {
        if (count > 0) {
            countView.setText(String.valueOf(count));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.INVISIBLE);
        }
    }
}
