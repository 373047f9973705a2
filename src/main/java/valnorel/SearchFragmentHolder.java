package valnorel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zoiperpremium.android.app.R;

/**
 * Holds the search page shown over the lists: the dialpad's search while the dialpad is up,
 * the toolbar's search otherwise. The page is found again by its tag after a restore.
 */
public abstract class SearchFragmentHolder {
    private final FragmentManager fragmentManager;
    private final BaseSearchFragment fragment;

    protected SearchFragmentHolder(FragmentManager fragmentManager, BaseSearchFragment fragment) {
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
    }

    /**
     * The search page for the current tab: the lists behind it are the tab's.
     */
    public static SearchFragmentHolder create(FragmentManager fragmentManager, BaseTab tab, boolean dialpadShown) {
        return dialpadShown
                ? new DialpadSearchFragmentHolder(fragmentManager, new DialpadSearchFragment())
                : new ListSearchFragmentHolder(fragmentManager, new SearchResultsFragment());
    }

    public static SearchFragmentHolder restore(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialpadSearchFragment) {
            return new DialpadSearchFragmentHolder(fragmentManager, (DialpadSearchFragment) fragment);
        }
        if (fragment instanceof SearchResultsFragment) {
            return new ListSearchFragmentHolder(fragmentManager, (SearchResultsFragment) fragment);
        }
        return null;
    }

    public BaseSearchFragment getFragment() {
        return fragment;
    }

    public abstract String getTag();

    public void show(boolean animate, String query) {
        fragment.setQueryString(query);
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .setTransition(animate ? FragmentTransaction.TRANSIT_FRAGMENT_FADE
                            : FragmentTransaction.TRANSIT_NONE)
                    .add(R.id.main_frame, fragment, getTag())
                    .commit();
        }
    }

    public void remove(FragmentManager fragmentManager) {
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }
}
