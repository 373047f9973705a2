/*
 * Marker interface with no members, implemented by LoginMainFragment and LoginPagerAdapter.
 */
package valnorel;

public interface LoginPageHost {
}
