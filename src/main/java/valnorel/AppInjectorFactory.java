/*
 * Builds the Dagger component from the given ValnorelApp and stores it in AppComponentProvider
 * before returning it.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Builds the app's component and makes it the one AppComponentProvider gives.
 */
public final class AppInjectorFactory {

    private AppInjectorFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private ValnorelApp application;

        public Builder application(ValnorelApp application) {
            this.application = application;
            return this;
        }

        public AppInjector build() {
            AppInjector injector = DaggerAppInjector.builder().application(application).build();
            // Stored before returning, so AppComponentProvider.getComponent() gives null until
            // build has run.
            AppComponentProvider.getInstance().setComponent(injector);
            return injector;
        }
    }
}
