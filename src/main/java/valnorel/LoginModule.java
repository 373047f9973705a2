/*
 * Dagger module giving the login subcomponent a LoginContext built on the application instance.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import dagger.Module;
import dagger.Provides;

@Module
public class LoginModule {

    @Provides
    LoginContext provideLoginContext() {
        return new LoginContext(ValnorelApp.getInstance());
    }
}
