/*
 * Base for form POSTs to the verification server. send builds the shared parameters (package name,
 * joined device accounts and a new nonce), adds the subclass parameters and posts them to the
 * subclass URL. The reply is checked by nonce and its code field becomes a listener call. A reply
 * is acted on only if NonceManager accepts its nonce, which is then marked used. Subclass
 * construction needs the app component to be ready, because the base constructor injects api.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class OemRequest {

  @Inject
  RestApi2 api;
  private final Listener listener;

  OemRequest(Listener listener) {
    this.listener = listener;
    // Injection runs in the base constructor, so api is set before any subclass constructor body
    // runs.
    ValnorelApp.getInstance().getAppComponent().inject(this);
  }

  public void send() {
    Map<String, String> params = buildRequestParams();

    api.post(getUrl(), params).enqueue(new Callback<String>() {
      @Override
      public void onResponse(Call<String> call, Response<String> response) {
        if (DebugFlags.isDebugEnabled()) {
          Logger.log("OemRequest", getUrl());
          Logger.log("OemRequest", response.toString());
        }

        // A successful status with a null body calls no listener method.
        if (response.isSuccessful()) {
          String body = response.body();

          if (body != null) {
            handleResponse(body);
          } else if (DebugFlags.isDebugEnabled()) {
            Logger.log("OemRequest", "Oem request response body is null");
          }
        } else {
          if (DebugFlags.isDebugEnabled()) {
            Logger.log("OemRequest", "Oem request response not successful");
          }

          // Non-2xx statuses and transport failures both end in onError.
          notifyError();
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t) {
        if (DebugFlags.isDebugEnabled()) {
          Logger.log("OemRequest", getUrl());
          Logger.log("OemRequest", "onFailure " + t.getMessage());
        }
        notifyError();
      }
    });
  }


  /**
   * Returns the device accounts joined with commas, or an empty string when there are none or the
   * join yields null.
   */
  private String getAccountsList() {
    Context context = ValnorelApp.getInstance().getApplicationContext();
    String[] accountList = AccountsHelper.getAccounts(context);

    String accounts = "";

    if (accountList.length > 0) {
      String joined = StringUtils.join(accountList, ",");

      if (joined != null) {
        accounts = joined;
      }
    }

    return accounts;
  }

  /**
   * addParams gets the same map and may add to it in place; putAll then copies its returned map
   * over, so a subclass key equal to a base key replaces the base value.
   */
  protected Map<String, String> buildRequestParams() {
    Context appContext = ValnorelApp.getInstance().getApplicationContext();

    Map<String, String> params = new HashMap<>();

    params.put("packageName", appContext.getPackageName());
    params.put("accounts", getAccountsList());

    params.put("nonce", String.valueOf(generateNonce()));

    Map<String, String> additionalParams = addParams(params);
    params.putAll(additionalParams);

    return params;
  }

  private long generateNonce() {
    return NonceManager.generate();
  }

  private void handleResponse(String responseBody) {
    try {
      JSONObject jObj = new JSONObject(responseBody);

      if (DebugFlags.isDebugEnabled()) {
        Logger.log("OemRequest", "handleResponse: " + jObj.toString());
      }

      long nonce = Long.parseLong(jObj.getString("nonce"));

      // A rejected nonce is reported as an error before the code field is read.
      if (!NonceManager.isValid(nonce)) {
        notifyError();
        return;
      }

      NonceManager.markUsed(nonce);

      final String code = jObj.getString("code");

      // Codes other than valid, not_valid and failed fall through with no listener call.
      switch (code) {
        case "valid":
          notifyValid(jObj);
          break;
        case "not_valid":
          notifyNotValid();
          break;
        case "failed":
          notifyError();
          break;
      }
    } catch (JSONException e) {
      // Malformed JSON or a missing nonce or code field is reported as an error.
      notifyError();
    }
  }

  /**
   * Each notify method ignores a null listener.
   */
  private void notifyNotValid() {
    Listener listener = this.listener;
    if (listener != null) {
      listener.onNotValid();
    }
  }

  private void notifyValid(JSONObject jObj) {
    Listener listener = this.listener;
    if (listener != null) {
      listener.onValid(jObj);
    }
  }

  private void notifyError() {
    Listener listener = this.listener;
    if (listener != null) {
      listener.onError();
    }
  }

  protected abstract String getUrl();

  protected abstract Map<String, String> addParams(Map<String, String> params);

  /**
   * onValid gets the whole parsed reply, so callers can read fields beyond code and nonce.
   */
  public interface Listener {

    void onValid(JSONObject jObj);

    void onNotValid();

    void onError();
  }
}
