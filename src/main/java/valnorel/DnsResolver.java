package valnorel;

import java.net.InetAddress;

/**
 * Resolves a domain name on its own thread: onStart when it resolves, onStop when it does not.
 */
public class DnsResolver implements Runnable {
    private final String domain;
    private final StateListener listener;

    public DnsResolver(String domain, StateListener listener) {
        this.domain = domain;
        this.listener = listener;
        new Thread(this, "DnsResolver").start();
    }

    @Override
    public void run() {
        boolean resolved;
        try {
            resolved = InetAddress.getByName(domain) != null;
        } catch (Exception e) {
            resolved = false;
        }

        if (resolved) {
            listener.onStart();
        } else {
            listener.onStop();
        }
    }
}
