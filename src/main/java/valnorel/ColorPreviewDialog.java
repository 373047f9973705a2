package valnorel;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zoiperpremium.android.app.R;

/**
 * Shows the picked colours together: a bar in the primary colour, a text in the preference text
 * colour and a mark in the accent colour.
 */
public class ColorPreviewDialog extends ActionDialog {

    public ColorPreviewDialog(Activity activity) {
        super("ColorPreviewDialog");
        getInfoContainer().setTitle(activity.getString(R.string.color_preview_title));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.color_preview;
    }

    @Override
    public void bindViews(View view) {
        ThemeFactory colors = ThemeFactory.getInstance();
        view.findViewById(R.id.preview_primary).setBackgroundColor(colors.getColor(R.color.primary));
        ((TextView) view.findViewById(R.id.preview_text)).setTextColor(colors.getColor(R.color.preference_texts));
        view.findViewById(R.id.preview_accent).setBackgroundColor(colors.getColor(R.color.accent));
    }
}
