/*
 * `applyTo` first stores the base push and relay flags. It then reads the account's push config
 * once, and for each feature type that has a push feature, replaces the server list with one
 * server. That server keeps the primary's host and name, takes the current push transport, and
 * keeps the feature's purchase info before it is saved.
 */
package valnorel;

import android.content.Context;

import java.util.Collections;

/**
 * As QueuedPushTask, after a change of the push transport: each account's push proxies take the
 * new transport before the accounts register again.
 */
public class SaveAndReregisterTask extends QueuedPushTask {

    public SaveAndReregisterTask(Context context, ApplyListener listener, boolean proxyEnabled, boolean pushEnabled) {
        super(context, listener, proxyEnabled, pushEnabled);
    }

    @Override
    protected void applyTo(AppDatabase db, StoredAccount account) {
        super.applyTo(db, account);
        PushConfigRecord config = db.getPushConfig(account.getAccountId());
        String transport = PushPreferences.getPushTransport();
        for (AccountConfig.FeatureType type : AccountConfig.FeatureType.values()) {
            FeatureConfig feature = config.getPushFeature(type);
            // Types without a push feature are left unchanged and not saved.
            if (feature != null) {
                ProxyServer server = feature.getPrimaryServer();
                config.setFeature(type, new FeatureConfig(
                        Collections.singletonList(new ProxyServer(server.getHost(), transport, server.getName())),
                        feature.getPurchaseInfo()));
                db.saveFeature(type, config);
            }
        }
    }
}
