/*
 * Pager adapter backed by a tab array from TabFactory, taking titles, icons and fragments from the
 * tab at each index. The page count comes from TabFactory's static count rather than the array
 * length, because trailing slots can be null.
 */
package valnorel;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class TabPagerAdapter extends BaseTabPagerAdapter {
    private BaseTab[] tabs;

    public TabPagerAdapter(final FragmentManager fm, final BaseTab[] tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int index) {
        return this.tabs[index].getFragment();
    }

    @Override
    public int getCount() {
        return TabFactory.getTabCount();
    }

    @Override
    public CharSequence getPageTitle(int index) {
        return this.tabs[index].getTitle();
    }

    public BaseTab getTab(final int index) {
        return this.tabs[index];
    }

    @Override
    public Drawable getTabIcon(final int tabIndex) {
        return this.tabs[tabIndex].getIcon();
    }
}
