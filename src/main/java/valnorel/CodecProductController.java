package valnorel;

/**
 * A codec bought on its own (G.729, H.264) is usable while its product is valid. When that changes,
 * the accounts are refreshed so the engine gets the codec list anew.
 */
public class CodecProductController implements ProductController {

    @Override
    public void setPushEnabled(boolean shouldEnable) {
        if (shouldEnable) {
            PhoneUtils.refreshAccounts();
        }
    }

    @Override
    public void setPremiumEnabled(boolean shouldEnable) {
        if (shouldEnable) {
            PhoneUtils.refreshAccounts();
        }
    }
}
