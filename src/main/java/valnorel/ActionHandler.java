package valnorel;

import android.content.Context;
import android.view.View;

import androidx.preference.Preference;

/**
 * What a preference row shows and does beyond its own value, e.g. for a feature that is locked.
 */
public interface ActionHandler {

    void bindView(View view, Preference preference);

    void handleClick(Context context, Preference preference);
}
