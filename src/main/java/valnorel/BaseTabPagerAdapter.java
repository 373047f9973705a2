/*
 * Pager adapter base that keeps only the visible tab's fragment resumed and adds a per-index icon
 * lookup for the tab strip.
 */
package valnorel;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class BaseTabPagerAdapter extends FragmentPagerAdapter {

    public BaseTabPagerAdapter(final FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public abstract Drawable getTabIcon(int tabIndex);
}
