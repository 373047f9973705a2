/*
 * Fills the restApi field of a NativeCrashReport from a Provider. injectMembers casts its
 * argument, so an object of any other type throws ClassCastException.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NativeCrashReportMembersInjector implements MembersInjector {
  private final Provider<RestApi> restApiProvider;

  public NativeCrashReportMembersInjector(Provider<RestApi> restApiProvider) {
    this.restApiProvider = restApiProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectRestApi((NativeCrashReport) instance);
  }

  public void injectRestApi(NativeCrashReport instance) {
    setRestApi(instance, restApiProvider.get());
  }

  public static void setRestApi(NativeCrashReport instance, RestApi restApi) {
    instance.restApi = restApi;
  }
}
