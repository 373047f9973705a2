/*
 * Builds the main screen's pager from the tabs that TabFactory creates and a TabLayout with one
 * custom view per page. The messages tab's badge is a MessageIndicator, registered in onResume and
 * unregistered in onPause. The page-change listener can be set before or after the view exists,
 * because it is stored and attached in onCreateView. Other screens switch pages, read the current
 * page, stop swiping while a favourite is dragged, and look up the favourites and contacts
 * fragments among the child fragments.
 */
package valnorel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zoiperpremium.android.app.R;

/**
 * The main screen's pages (favourites, recents, contacts, messages as TabFactory builds them)
 * with their tab strip; the messages tab carries the unread badge.
 */
public class ListsFragment extends Fragment {
    private ViewPager pager;
    private TabPagerAdapter adapter;
    private BaseTab[] tabs;
    /**
     * Kept so that a listener set before onCreateView is attached once the pager exists.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private MessageIndicator messageIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        tabs = TabFactory.createTabs(getActivity());
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabs);
        pager = view.findViewById(R.id.lists_pager);
        // A limit equal to the tab count keeps every page alive, so the child fragment lookups
        // below find each page.
        pager.setOffscreenPageLimit(TabFactory.getTabCount());
        pager.setAdapter(adapter);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }

        TabLayout tabLayout = view.findViewById(R.id.lists_tabs);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) is non-null inside
        // the loop.
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(R.layout.lists_tab, tabLayout, false);
            ((ImageView) tabView.findViewById(R.id.lists_tab_icon)).setImageDrawable(adapter.getTabIcon(i));
            tabView.setContentDescription(adapter.getPageTitle(i));
            // Only the messages tab gets an indicator; without one the field stays null and
            // onResume and onPause skip it.
            if (tabs[i] instanceof MessagesTab) {
                messageIndicator = new MessageIndicator(tabView.findViewById(R.id.lists_tab_badge), getActivity());
            }
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messageIndicator != null) {
            messageIndicator.register(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (messageIndicator != null) {
            messageIndicator.unregister(getActivity());
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
        // Before the view exists the listener is only stored; onCreateView attaches it later.
        if (pager != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public int getCurrentTabIndex() {
        // 0 before the view is created.
        return pager != null ? pager.getCurrentItem() : 0;
    }

    public int getCurrentPosition() {
        return getCurrentTabIndex();
    }

    public BaseTab getCurrentTab() {
        // Needs onCreateView to have run first, since tabs is filled there.
        return tabs[getCurrentTabIndex()];
    }

    public int getTabCount() {
        return TabFactory.getTabCount();
    }

    public void showTab(int index) {
        // An index at or past the tab count is ignored.
        if (pager != null && index < getTabCount()) {
            pager.setCurrentItem(index);
        }
    }

    public void selectTab(int index) {
        showTab(index);
    }

    /**
     * While a favourite is dragged, the pages do not swipe.
     */
    public void setDragging(boolean dragging) {
        if (pager != null) {
            // The flag stops the pager and its parents from taking over the touch stream, so a
            // drag is not turned into a page swipe.
            pager.requestDisallowInterceptTouchEvent(dragging);
        }
    }

    public FavoritesFragment getFavoritesFragment() {
        // Returns null until the favourites page's fragment has been added.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof FavoritesFragment) {
                return (FavoritesFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Leaving the contacts page drops a contacts search typed there.
     */
    public void resetContactsFilter() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // Every contacts list among the child fragments is reset.
            if (fragment instanceof ContactsListFragment) {
                ((ContactsListFragment) fragment).resetFilter();
            }
        }
    }
}
