/*
 * Fetches a developer payload string from the server through the injected RestApi2 and passes it
 * to an OemResponseListener. The call runs under RetryCallback. The constructor injects api before
 * requestPayload can be called, so api is set for the call.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Response;

public class DeveloperPayloadLoader extends OemResponseHandler {

    @Inject
    RestApi2 api;

    public DeveloperPayloadLoader() {
        super();
        ValnorelApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public void requestPayload(final OemResponseHandler.OemResponseListener oemResponseListener) {
        api.getDeveloperPayload().enqueue(new RetryCallback<DeveloperPayloadResponse>(30, 60000L) {
            @Override
            public void onResponse(Call<DeveloperPayloadResponse> call, Response<DeveloperPayloadResponse> response) {
                if (response.isSuccessful()) {
                    DeveloperPayloadResponse developerPayloadResponse = response.body();

                    // A successful status with a null body calls neither onSuccess nor onFailure,
                    // so the listener gets no callback in that case.
                    if (developerPayloadResponse != null) {
                        String developerPayload = developerPayloadResponse.getPayload();
                        oemResponseListener.onSuccess(developerPayload);
                    }
                } else {
                    // An unsuccessful HTTP status gives the same failure text as onFinalFailure,
                    // so listeners cannot tell the two apart.
                    oemResponseListener.onFailure("Connection error");
                }
            }

            @Override
            public void onFinalFailure(Call<DeveloperPayloadResponse> call, Throwable t) {
                oemResponseListener.onFailure("Connection error");
            }
        });
    }
}
