/*
 * Base for a state-saving pager of login pages; it keeps the LoginMainFragment given at
 * construction, and subclasses supply the pages and getPageCount.
 */
package valnorel;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class LoginPagerAdapter extends FragmentStatePagerAdapter implements LoginPageHost {

    private LoginMainFragment fragment;

    LoginPagerAdapter(FragmentManager fm, LoginMainFragment fragment) {
        super(fm);
        this.fragment = fragment;
    }

    LoginMainFragment getFragment() {
        return fragment;
    }

    public abstract int getPageCount();
}
