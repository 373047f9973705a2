/*
 * Fills the restApi field of a JavaCrashReport from a Provider. injectMembers casts its argument,
 * so an object of any other type throws ClassCastException.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class JavaCrashReportMembersInjector implements MembersInjector {
  private final Provider<RestApi> restApiProvider;

  public JavaCrashReportMembersInjector(Provider<RestApi> restApiProvider) {
    this.restApiProvider = restApiProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectRestApi((JavaCrashReport) instance);
  }

  public void injectRestApi(JavaCrashReport instance) {
    setRestApi(instance, restApiProvider.get());
  }

  public static void setRestApi(JavaCrashReport instance, RestApi restApi) {
    instance.restApi = restApi;
  }
}
