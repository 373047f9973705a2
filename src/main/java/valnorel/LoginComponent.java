package valnorel;

import dagger.Subcomponent;

/**
 * Injects the startup runner; AppComponent.plus(LoginModule) creates it.
 */
@Subcomponent(modules = LoginModule.class)
public interface LoginComponent {
    void inject(MainViewModel viewModel);
}
