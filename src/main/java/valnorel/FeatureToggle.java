/*
 * Product controller that writes the "is_enabled" flag in AppDatabase. setPushEnabled stores true
 * and then refreshes the accounts. setPremiumEnabled stores false unless the combo pack is active.
 */
package valnorel;

public class FeatureToggle implements ProductController {
    @Override
    public void setPushEnabled(boolean isEnabled) {
        AppDatabase
                .getInstance()
                .putBoolean("is_enabled", true);
        PhoneUtils.refreshAccounts();
    }

    @Override
    public void setPremiumEnabled(boolean isEnabled) {
        if (CallFeatures.isComboActive()) {
            return;
        }
        AppDatabase
                .getInstance()
                .putBoolean("is_enabled", false);

    }
}
