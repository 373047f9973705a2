/*
 * Parses a scanned QR URI into a provisioning path and an optional password, held in an object
 * built through its Builder. parseUri requires the scheme to equal a configured value, then splits
 * the whole URI on ':'. The second part must start with "//" and, without those slashes, becomes
 * the url. A third part, if present, becomes the password. Every failure throws QrUrlException
 * with the invalid-URL message.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

public class QrProvisioningUrl {
    private String url;
    private String password;

    private QrProvisioningUrl(Builder builder) {
        this.password = builder.password;
        this.url = builder.url;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public static QrProvisioningUrl parseUri(Uri uri) throws QrUrlException {
        Context context = ValnorelApp.getInstance().getApplicationContext();
        Builder builder = new Builder();
        String scheme = ConfigFactory.getInstance().getString(2501);

        if (uri.getScheme() == null) {
            throw new QrUrlException(context.getString(R.string.toast_qr_url_not_valid));
        }

        if (!uri.getScheme().equals(scheme)) {
            throw new QrUrlException(context.getString(R.string.toast_qr_url_not_valid));
        }

        String url = uri.toString();
        String[] parts = url.split(":");
        if (parts.length < 2 || !parts[1].startsWith("//")) {
            throw new QrUrlException(context.getString(R.string.toast_qr_url_not_valid));
        }
        url = parts[1].substring(2);

        // When the config flag is on, the path must have exactly the configured length.
        if (ConfigFactory.getInstance().getBoolean(2505)) {
            if (url.length() != ConfigFactory.getInstance().getInteger(2504)) {
                throw new QrUrlException(context.getString(R.string.toast_qr_url_not_valid));
            }
        }

        builder = builder.withUrl(url);

        if (parts.length >= 2) {
            if (parts.length > 2) {
                // Without a third part the password stays null.
                builder = builder.withPassword(parts[2]);
            }
        } else {
            throw new QrUrlException(context.getString(R.string.toast_qr_url_not_valid));
        }

        return builder.build();
    }

    public static class Builder {
        private String password;
        private String url;

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public QrProvisioningUrl build() {
            return new QrProvisioningUrl(this);
        }
    }
}
