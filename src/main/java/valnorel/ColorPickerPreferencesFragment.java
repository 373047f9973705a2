/*
 * Screen for managing custom colors. Custom color preferences open their own picker dialog. One
 * preference copies the active theme's colors and recreates the activity, another opens a preview
 * dialog, and an action-bar item sets the theme-applied flag. When attached, the fragment adds
 * itself to the host container's back-press listeners.
 */
package valnorel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.Preference;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.util.themeframework.customviews.CustomColorPreference;
import com.zoiperpremium.android.app.R;

/**
 * Settings for available custom color management.
 */
public class ColorPickerPreferencesFragment extends BasePreferenceFragment
        implements ValnorelPreferenceActivityContainer.BackPressListener {

    @Override
    public void onViewCreated( View view,
                               Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindColorPreferenceActions();
    }

    @Override
    public void onDisplayPreferenceDialog( Preference preference) {
        // Custom color preferences show their own dialog with this fragment as target and request
        // code 3. Every other type gets the library default.
        if (preference instanceof CustomColorPreference) {
            ((CustomColorPreference) preference).showDialog(
                    ColorPickerPreferencesFragment.this, 3);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onAttach( Activity activity) {
        // The host activity must implement ValnorelPreferenceActivityContainer; any other host
        // throws ClassCastException here.
        super.onAttach(activity);
        ((ValnorelPreferenceActivityContainer) activity).addBackListener(this);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // The apply item only sets the flag. super still receives the item afterwards, so default
        // handling also runs.
        if (item.getItemId() == R.id.apply_theme) {
            applyThemeSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar.
        inflater.inflate(R.menu.color_picker_menu, menu);
        // The icon is taken from the menu just inflated, so inflation must come first or findItem
        // finds nothing.
        IconTintUtils.apply(menu.findItem(R.id.apply_theme).getIcon(),
                R.drawable.ic_checked);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void bindColorPreferenceActions() {
        // Action for importing colors from global ui elements
        findPreference(getString(R.string.import_colors_pref_key)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick( Preference preference) {
                        // Resolves the active theme resource and passes it to applyThemeColors.
                        // recreate() then rebuilds the activity so the screen is drawn with what
                        // that call set. Returning true marks the click handled.
                        int activeResId = ActiveThemeResolver.getActiveThemeResId(getActivity());
                        ActionBarHelper.applyThemeColors(getActivity(),
                                activeResId);
                        getActivity().recreate();
                        return true;
                    }
                });

        findPreference(getString(R.string.preview_button_pref_key)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick( Preference preference) {
                        ColorPreviewDialog dialog =
                                new ColorPreviewDialog(getActivity());
                        // The dialog needs a support fragment manager, so the host is converted to
                        // a FragmentActivity first.
                        dialog.show(AccountsHelper.toFragmentActivity(getActivity()).
                                getSupportFragmentManager());
                        return true;
                    }
                });
    }

    private void applyThemeSelection() {
        // Sets only the theme-applied flag. No colors are changed by this call.
        ActionBarHelper.setThemeApplied(getActivity(),
                true);
    }

    /**
     * Individual value changes need no reaction on this screen.
     */
    @Override
    protected void onPreferenceValueChanged( SharedPreferences sharedPreferences,
                                             String key) {
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.color_picker_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_color_picker;
    }
}
