/*
 * Sets up push for one account, but only when its push flag is set and its protocol is SIP; any
 * other account is left untouched. enablePush runs its steps in a fixed order: initPush on the
 * session manager, the push token, the X-Push and X-RTP-Relay headers, any content header that
 * PushHeadersContainer holds for the account, and finally the push controller calls driven by the
 * stored push feature config. An AccountException from any step except the content header step
 * stops the remaining steps and reaches the caller.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.Map;

public class PushAccountHandler {

    private AccountInfo account;

    public PushAccountHandler(AccountInfo account) {
        this.account = account;
    }

    public void enablePush(long userId, PushController pushController) throws AccountException {
        if (account.isPushEnabled() && account.getProtocolType().equals(ProtocolType.PROTO_SIP)) {
            ValnorelApp.getInstance().getSessionManager().initPush(userId);
            addPushToken(userId);
            applyCustomHeaders(userId);
            updateRelayHeader(userId);
            applyPushFeature(userId, pushController);
        }
    }

    private void addPushToken(long userId) throws AccountException {
        if (DebugFlags.isEnabled()) {
            Logger.log(PushAccountHandler.class.getSimpleName(), "addPushTokenAndPNType" + " - userId - " + userId);
        }
        ValnorelApp.getInstance().getSessionManager().addPushTokenAndPNType(userId);
    }

    private void applyCustomHeaders(long userId) throws AccountException {
        VoipContext voipContext = VoipContext.getInstance();

        Map<String, String> headers = buildCustomHeaders();

        for (String key : headers.keySet()) {
            // For each header, k3 is called with the key, then w6 with the key, its value and -1.
            // HashMap iteration order means the two headers go out in no fixed order.
            voipContext.k3(userId, key);
            voipContext.w6(userId, key, headers.get(key), -1);
        }
    }

    private String buildPushHeaderValue() {
        String pushHost = account.getPushHost();
        // A null or empty push host falls back to the account host. The result has the form
        // transport:host, for example "TLS:" followed by the host.
        String host = pushHost != null && !pushHost.equals("") ? pushHost : account.getHost();

        String transport = parseTransport(account.getTransport());

        return transport + ":" + host;
    }

    private Map<String, String> buildCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Push", buildPushHeaderValue());
        headers.put("X-RTP-Relay", yesNo(account.isRtpRelayEnabled()));
        return headers;
    }

    private void updateRelayHeader(long userId) {
        // Runs only when a header is stored for this account id. Each call has its own catch, so
        // w6 is still tried when k3 fails, and both failures are only logged.
        if (PushHeadersContainer.containsHeader(account.getAccountId())) {
            PushContentHeader pushContentHeader = PushHeadersContainer.takeHeader(account.getAccountId());
            VoipContext voipContext = VoipContext.getInstance();

            try {
                voipContext.k3(userId, pushContentHeader.getHeaderFieldName());
            } catch (AccountException e) {
                Logger.log(PushAccountHandler.class.getSimpleName(), "Error while clearing custom header for userId - " + userId);
            }

            try {
                voipContext.w6(userId, pushContentHeader.getHeaderFieldName(),
                        pushContentHeader.getHeaderFieldValue(),
                        pushContentHeader.getSipReqFlags());
            } catch (AccountException e) {
                Logger.log(PushAccountHandler.class.getSimpleName(), "Error while adding custom header for userId - " + userId);
            }
        }
    }

    private String yesNo(boolean val) {
        return val ? "yes" : "no";
    }

    private String parseTransport(String protocol) {
        TransportType transportType;
        try {
            // A null or unrecognised transport is treated as UDP. Of the parsed values, only TCP
            // and TLS map to their own names; every other value yields "UDP".
            transportType = TransportType.fromString(protocol);
        } catch (IllegalArgumentException | NullPointerException e) {
            transportType = TransportType.E_TRANSPORT_UDP;
            Logger.log(PushAccountHandler.class.getSimpleName(), "Error while parsing transport type");
        }


        switch (transportType) {
            case E_TRANSPORT_TCP:
                return "TCP";
            case E_TRANSPORT_TLS:
                return "TLS";
            default:
                return "UDP";
        }
    }

    private void applyPushFeature(long userId, PushController pushController) throws AccountException {
        AccountConfig accountConfig = AppDatabase.getInstance().getAccountConfig(account.getAccountId());

        // A missing account config or push feature ends the method quietly and skips the
        // controller calls. The message is logged only when debug flags are on.
        if (accountConfig == null) {
            if (DebugFlags.isEnabled()) {
                Logger.log(PushAccountHandler.class.getSimpleName(), "Push config null for account " + account.getAccountId());
            }
            return;
        }

        FeatureConfig pushConfig = accountConfig.getPushFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS);

        if (pushConfig == null) {
            if (DebugFlags.isEnabled()) {
                Logger.log(PushAccountHandler.class.getSimpleName(), "Push feature null for account " + account.getAccountId());
            }
            return;
        }

        pushController.y11(userId);
        pushController.y10(userId, pushConfig.getPrimaryServer().getAddress());
        // The transport comes from PushUtils.getAccountTransport and is parsed here without the
        // UDP fallback that parseTransport applies.
        pushController.d3(userId, TransportType.fromString(PushUtils.getAccountTransport(account)));
    }

}
