/*
 * Dagger members injector for OrderLockRequest. injectMembers casts the instance and sets its api
 * field, calling the RestApi2 provider once per injection.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OrderLockRequestInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        // Passing any other type throws ClassCastException.
        injectFields((OrderLockRequest) instance);
    }

    public void injectFields(OrderLockRequest instance) {
        injectApi(instance, restApiProvider.get());
    }

    private final Provider<RestApi2> restApiProvider;

    public OrderLockRequestInjector(Provider<RestApi2> restApiProvider) {
        this.restApiProvider = restApiProvider;
    }

    public static void injectApi(OrderLockRequest instance, RestApi2 api) {
        instance.api = api;
    }
}
