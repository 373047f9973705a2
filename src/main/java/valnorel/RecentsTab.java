/*
 * Call log tab that builds a call log fragment from the factory arguments, with native loading
 * switched on. It styles the action button as the dial button with an open-dialpad description and
 * keeps BaseTab's false onFabClick.
 */
package valnorel;

import android.content.Context;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

public class RecentsTab extends BaseTab {

    public RecentsTab(final Context context) {
        super(context);
    }

    @Override
    public Fragment getFragment() {
        // 1209600000 ms = 14 days
        final CallLogFragment fragment = CallLogFragmentFactory.newInstance(-1, 10, 1209600000L);
        // Set on each new fragment before it is returned, since getFragment creates a fresh
        // instance on every call.
        fragment.setNativeLoad(true);
        return fragment;
    }

    @Override
    public void styleFab(final Context context, final ImageButton fabButton) {
        fabButton.setImageDrawable(getDialIcon(context));
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_tab_recents;
    }

    @Override
    protected int getFabDescriptionRes() {
        return R.string.content_description_fab_open_dialpad;
    }

    @Override
    protected int getTitleRes() {
        return R.string.content_description_tab_call_log;
    }
}
