package valnorel;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The account-creation flow: login, account info, providers, the chosen provider's login form.
 */
public class AccountCreationPagerAdapter extends LoginPagerAdapter {

    public AccountCreationPagerAdapter(FragmentManager fm, Context context, LoginMainFragment fragment) {
        super(fm, fragment);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return getFragment();
            case 1:
                return new AccountInfoFragment();
            case 2:
                return new ProvidersFragment();
            default:
                return new LoginFormFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * LoginActivity stores this count to tell the two flows apart, so it must differ from the
     * manual setup's.
     */
    @Override
    public int getPageCount() {
        return getCount() + 1;
    }
}
