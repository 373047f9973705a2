/*
 * Static helpers that decide how push behaves and which transport and proxy hosts it uses. The
 * status checks combine the push preference with the doze and battery saver state. Transport
 * lookups fall back from account config to preferences to TCP. The proxy factories build
 * single-server configs from defaults stored in the app preferences.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.Collections;
import java.util.List;

public class PushUtils {

    /**
     * Push is enabled in the preferences and doze mode is on.
     *
     * @param context the Context
     * @return boolean state
     */
    public static boolean isPushRequired(Context context) {
        // The three checks never overlap. With push on, doze on gives isPushRequired; doze and
        // saver both off give isPushUnavailable; saver on with doze off gives none of them. With
        // push off, only isPollingFallback can be true.
        return isPushPreferenceEnabled(context)
                && NetworkFeatures.isDozeModeOn();
    }


    /**
     * Push is disabled in the preferences while doze mode or battery saver is on.
     *
     * @param context the Context
     * @return boolean state
     */
    public static boolean isPollingFallback(Context context) {
        return !isPushPreferenceEnabled(context) &&
                (NetworkFeatures.isDozeModeOn() || NetworkFeatures.isBatterySaverOn());
    }

    /**
     * Push is enabled in the preferences while neither doze mode nor battery saver is on.
     *
     * @param context the Context
     * @return boolean state
     */
    public static boolean isPushUnavailable(Context context) {
        return isPushPreferenceEnabled(context) &&
                !NetworkFeatures.isDozeModeOn() && !NetworkFeatures.isBatterySaverOn();
    }

    private static boolean isPushPreferenceEnabled(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String infoKey = context.getString(R.string.preference_key_enable_push);

        return sp.getBoolean(infoKey, false);
    }

    /**
     * If push is enabled and the account is SIP returns the push transport,
     * otherwise return the original account transport type.
     *
     * @param account The account to extract the transport from
     * @return transport type
     */
    public static String getTransportForAccount(AccountInfo account) {
        if (account.isPushEnabled() && account.getProtocolType().equals(ProtocolType.PROTO_SIP)) {
            return PushUtils.getAccountTransport(account);
        }
        return account.getTransport();
    }

    /**
     * Returns the account's push transport; if empty, the push transport preference
     * when the config allows it, otherwise TCP.
     *
     * @param account target account
     * @return transport type
     */
    public static String getAccountTransport(AccountInfo account) {
        String accountTransport = "";

        if (account.getAccountConfig() != null) {
            // When the account has a config, the protocol of its push feature's primary server
            // wins, unless that protocol is empty.
            accountTransport = account.getAccountConfig().getPushFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS).getPrimaryServer().getProtocol();
        }

        if (!accountTransport.isEmpty()) {
            return accountTransport;
        }

        // With config flag 2109 set, this reads the same key with the same TCP default as
        // PushPreferences.getPushTransport. Otherwise the answer is always TCP.
        if (ConfigFactory.getInstance().getBoolean(2109)) {
            Context context = ValnorelApp.getInstance().getApplicationContext();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            return prefs.getString(context.getString(R.string.pref_key_push_transport),
                    TransportType.E_TRANSPORT_TCP.toString());
        }

        return TransportType.E_TRANSPORT_TCP.toString();
    }

    public static void clearExitOnNoCallsPush(SharedPreferences prefs) {
        if (prefs.getBoolean("key_exit_no_calls_with_push", false)) {
            prefs.edit().putBoolean("key_exit_no_calls_with_push", false).apply();
        }
    }

    private static void runQueuedPush(Context context, ApplySettingsTask.ApplyListener applyListener) {
        ValnorelApp.getInstance().getSessionManager().resetPush();

        // Push is reset before the task is built. The stored proxy protocol string becomes a
        // boolean through Boolean.valueOf, with the config string as its default.
        String proxyProtocol = ValnorelApp.getInstance().getPrefs().getString(ValnorelApp.getContext().getString(R.string.pref_key_proxy_protocols), ConfigFactory.getInstance().getString(1102));

        QueuedPushTask queuedPush = new QueuedPushTask(context, applyListener, Boolean.valueOf(proxyProtocol), false);
        queuedPush.execute();
    }

    public static void setQueuePushDisabled(boolean disabled) {
        ValnorelApp.getInstance().getPrefs().edit().putBoolean(ValnorelApp.getInstance().getString(R.string.queue_push_disable_pref_key), disabled).apply();
    }

    private static boolean isQueuePushDisabled() {
        return ValnorelApp.getInstance().getPrefs().getBoolean(ValnorelApp.getInstance().getString(R.string.queue_push_disable_pref_key), false);
    }

    public static void retryQueuedPushIfNeeded(Context context) {
        // Acts only when the queue-push-disabled flag is set, and passes the task a listener that
        // clears that flag.
        if (isQueuePushDisabled()) {
            runQueuedPush(context, () -> setQueuePushDisabled(false));
        }
    }

    public static boolean isGooglePlayAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // A device that needs a Play services update still counts as available. Any other status,
        // such as missing or disabled, does not.
        return status == ConnectionResult.SUCCESS
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public static FeatureConfig createPushProxyServer() {
        // Both factories return a config with a single server and enabled options. Here the
        // address and transport come from the stored defaults below.
        ProxyServer server = new ProxyServer(getDefaultPushProxyHost(), getDefaultPushTransport(), "Push Proxy Server");
        List<ProxyServer> serverList = Collections.singletonList(server);
        ProxyOptions options = new ProxyOptions();
        options.setEnabled(true);
        return new FeatureConfig(serverList, options);
    }

    public static FeatureConfig createMediaProxyServer() {
        ProxyServer server = new ProxyServer(getDefaultMediaProxyHost(), "SRTP", "Media Proxy Server");
        List<ProxyServer> serverList = Collections.singletonList(server);
        ProxyOptions options = new ProxyOptions();
        options.setEnabled(true);
        return new FeatureConfig(serverList, options);
    }

    public static String getDefaultPushProxyHost() {
        // A stored host wins. Otherwise a built-in host is used, with port 443 when the default
        // push transport equals the TLS name and port 80 for any other transport. With nothing
        // stored anywhere, the transport resolves to TCP, which gives port 80.
        return ValnorelApp.getInstance().getPrefs().getString("pref_key_default_push_proxy_host", getDefaultPushTransport().equals(TransportType.E_TRANSPORT_TLS.toString()) ? "push.service.example:443" : "push.service.example:80");
    }

    public static void setDefaultPushProxyHost(String host) {
        ValnorelApp.getInstance().getPrefs().edit().putString("pref_key_default_push_proxy_host", host).apply();
    }

    public static String getDefaultMediaProxyHost() {
        return getDefaultPushProxyHost();
    }

    public static void setDefaultPushTransport(String transport) {
        ValnorelApp.getInstance().getPrefs().edit().putString("pref_key_push_default_transport_type", transport).apply();
    }

    public static String getDefaultPushTransport() {
        // Falls back to PushPreferences.getPushTransport, which falls back to TCP in turn, so with
        // nothing stored in either place the result is the TCP name.
        return ValnorelApp.getInstance().getPrefs().getString("pref_key_push_default_transport_type", PushPreferences.getPushTransport());
    }
}
