/*
 * Fills the restApi field of a LogReport from a Provider. injectMembers casts its argument, so an
 * object of any other type throws ClassCastException.
 */
package valnorel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LogReportMembersInjector implements MembersInjector {
  private final Provider<RestApi> restApiProvider;

  public LogReportMembersInjector(Provider<RestApi> restApiProvider) {
    this.restApiProvider = restApiProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectRestApi((LogReport) instance);
  }

  public void injectRestApi(LogReport instance) {
    setRestApi(instance, restApiProvider.get());
  }

  public static void setRestApi(LogReport instance, RestApi restApi) {
    instance.restApi = restApi;
  }
}
