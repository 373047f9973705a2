package valnorel;

/**
 * Any paid product: Gold, a push or a combo subscription.
 */
public class AnyLicense extends License {

    @Override
    protected boolean isLicensed() {
        return new BasicLicense().isLicensed() || new ProLicense().isLicensed() || CallFeatures.isPushActive();
    }
}
