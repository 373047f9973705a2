/*
 * Counts this licence as held when a ProductLockController built over a new FeatureToggle reports
 * it valid.
 */
package valnorel;

/**
 * The one-time Gold purchase.
 */
public class BasicLicense extends License {

    @Override
    protected boolean isLicensed() {
        return new ProductLockController(new FeatureToggle()).isValid();
    }
}
