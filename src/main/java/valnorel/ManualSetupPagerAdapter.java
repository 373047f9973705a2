/*
 * Supplies the four pages of manual setup to a pager: first the login fragment held by the base
 * adapter, then the hostname, optional settings and account detection pages.
 */
package valnorel;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The manual setup flow: login, hostname, optional settings, protocol detection.
 */
public class ManualSetupPagerAdapter extends LoginPagerAdapter {
    private final Context context;

    public ManualSetupPagerAdapter(FragmentManager fm, Context context, LoginMainFragment fragment) {
        super(fm, fragment);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return getFragment();
            case 1:
                HostnameFragment hostnameFragment = new HostnameFragment();
                // The context passed in must implement HostnameListener, or this cast throws
                // ClassCastException.
                hostnameFragment.setListener((HostnameFragment.HostnameListener) context);
                return hostnameFragment;
            case 2:
                return new OptionalSettingsFragment();
            // Every position from 3 up falls here, and getCount keeps the pager at four pages.
            default:
                return new AccountDetectionFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getPageCount() {
        return getCount();
    }
}
