/*
 * Dagger members injector for DeveloperPayloadLoader. injectMembers casts the instance and sets
 * its package-private api field, calling the RestApi2 provider once per injection.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeveloperPayloadLoaderInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        // Any argument that is not a DeveloperPayloadLoader throws ClassCastException here.
        injectFields((DeveloperPayloadLoader) instance);
    }

    public void injectFields(DeveloperPayloadLoader instance) {
        injectApi(instance, restApiProvider.get());
    }

    private final Provider<RestApi2> restApiProvider;

    public DeveloperPayloadLoaderInjector(Provider<RestApi2> restApiProvider) {
        this.restApiProvider = restApiProvider;
    }

    public static void injectApi(DeveloperPayloadLoader instance, RestApi2 api) {
        instance.api = api;
    }
}
