package valnorel;

/**
 * Where provisioning documents are fetched: the base URL (config 2502) that a QR or provider id is
 * appended to.
 */
public class ProvisioningEndpoint {

    public static String getBaseUrl() {
        return ConfigFactory.getInstance().getString(2502);
    }
}
