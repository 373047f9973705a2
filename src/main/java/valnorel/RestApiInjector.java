/*
 * Dagger members injector for OemRequest and its subclasses. It sets the package-private api field
 * with one provider get() per injection; a non-OemRequest argument throws ClassCastException.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RestApiInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        injectFields((OemRequest) instance);
    }

    public void injectFields(OemRequest instance) {
        injectApi(instance, restApiProvider.get());
    }

    private final Provider<RestApi2> restApiProvider;

    public RestApiInjector(Provider<RestApi2> restApiProvider) {
        this.restApiProvider = restApiProvider;
    }

    public static void injectApi(OemRequest instance, RestApi2 api) {
        instance.api = api;
    }
}
