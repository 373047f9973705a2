/*
 * The Dagger component for the app: built with the Application bound as an instance, it injects
 * ValnorelApp through AndroidInjector and, by extending AppComponent, serves its injections from
 * the four listed modules.
 */
package valnorel;

import android.app.Application;

import com.valnorel.android.phone.ValnorelApp;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;
import dagger.android.AndroidInjector;

/**
 * The app's Dagger component: injects ValnorelApp, and is its AppComponent.
 */
@Singleton
@Component(modules = {AndroidInjectionModule.class, AppModule.class, ReportModule.class, RestApi2Module.class})
public interface AppInjector extends AndroidInjector<ValnorelApp>, AppComponent {

    @Component.Builder
    interface Builder {

        /**
         * The Application passed here becomes injectable in the graph without a module providing
         * it.
         */
        @BindsInstance
        Builder application(Application application);

        AppInjector build();
    }
}
