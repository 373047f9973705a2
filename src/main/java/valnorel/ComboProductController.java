package valnorel;

/**
 * The combo pack unlocks both the push service and gold, so its status changes reach both
 * controllers.
 */
public class ComboProductController implements ProductController {

    @Override
    public void setPushEnabled(boolean shouldEnable) {
        new PushProductController().setPushEnabled(shouldEnable);
        new FeatureToggle().setPushEnabled(shouldEnable);
    }

    @Override
    public void setPremiumEnabled(boolean shouldEnable) {
        new PushProductController().setPremiumEnabled(shouldEnable);
        new FeatureToggle().setPremiumEnabled(shouldEnable);
    }
}
