/*
 * Favorites tab that shows a new favorites fragment and styles the action button as the dial
 * button with an open-dialpad description. It keeps BaseTab's onFabClick, which returns false
 * without acting.
 */
package valnorel;

import android.content.Context;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

public class FavoritesTab extends BaseTab {

    public FavoritesTab(final Context context) {
        super(context);
    }

    @Override
    public Fragment getFragment() {
        return new FavoritesFragment();
    }

    @Override
    public void styleFab(final Context context, final ImageButton fabButton) {
        fabButton.setImageDrawable(getDialIcon(context));
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_tab_favorites;
    }

    @Override
    protected int getFabDescriptionRes() {
        return R.string.content_description_fab_open_dialpad;
    }

    @Override
    protected int getTitleRes() {
        return R.string.content_description_tab_favorites;
    }
}
