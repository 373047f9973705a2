/*
 * Binds each settings row from a map with "title" and "configIndex" keys, as
 * SettingsMenu.getSettingsItems builds them.
 */
package valnorel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoiperpremium.android.app.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the settings list: the item's title, in bold for row 110 while it is highlighted.
 */
public class SettingsAdapter extends ArrayAdapter<Map<String, String>> {

    public SettingsAdapter(Context context, int resource, List<Map<String, String>> items) {
        // ArrayAdapter first fills the title view with the map's toString text; getView then
        // replaces it with the "title" value.
        super(context, resource, R.id.settings_item_title, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Map<String, String> item = getItem(position);
        TextView title = row.findViewById(R.id.settings_item_title);
        title.setText(item.get("title"));
        boolean highlighted = "110".equals(item.get("configIndex")) && ConfigHelper.isHighlighted();
        // Typeface and colour are set on every bind because rows are recycled, so a reused bold
        // row would otherwise stay bold.
        title.setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(ThemeFactory.getInstance().getColor(R.color.preference_texts));
        return row;
    }
}
