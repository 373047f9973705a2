package valnorel;

/**
 * A combo subscription: every feature.
 */
public class ProLicense extends License {

    @Override
    protected boolean isLicensed() {
        return CallFeatures.isComboActive();
    }
}
