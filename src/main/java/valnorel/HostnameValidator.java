/*
 * Checks one host in the background and reports success or failure to a listener. The constructor
 * starts the work at once: with a port it runs its own thread that opens a TCP socket, otherwise
 * it hands the name to a DnsResolver with itself as StateListener. A call to onStart counts as
 * success and a call to onStop as failure. stop() only sets a flag that makes reportResult drop
 * later results, and the work itself is not interrupted.
 */
package valnorel;

import java.io.IOException;
import java.net.Socket;

class HostnameValidator implements Runnable, StateListener {
    private final DomainPort domainPort;
    private final ValidationListener listener;
    /**
     * Volatile because stop() is called from another thread than the socket thread that reads it.
     */
    private volatile boolean stopped = false;

    public interface ValidationListener {
        void onValidationResult(boolean success);
    }

    HostnameValidator(String domain, ValidationListener listener) {
        this.listener = listener;

        this.domainPort = new DomainPort(domain);

        // With an explicit port a direct socket connection is tried, otherwise the name is resolved
        if (domainPort.hasPort()) {
            if(DebugFlags.isEnabled()) {
                Logger.log("HostnameValidator", "Start socket connection");
            }

            new Thread(this, "HostnameValidator").start();
        } else {
            if(DebugFlags.isEnabled()) {
                Logger.log("HostnameValidator", "Start dns resolve for " + domain);
            }

            new DnsResolver(domain, this);
        }
    }

    @Override
    public void run() {
        Socket s = null;

        try {
            if (DebugFlags.isEnabled()) {
                Logger.log("HostnameValidator", "Try socket connection to " +
                        "dstName=" + domainPort.getDomain() +
                        " dstPort=" + domainPort.getPort());
            }

            // The constructor connects or throws, so any failure, including an unknown host or an
            // out-of-range port, ends in the catch and reports false.
            s = new Socket(domainPort.getDomain(), domainPort.getPort());

            if (s.isConnected()) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("HostnameValidator", "Socket connected");
                }

                reportResult(true);
            } else {
                if (DebugFlags.isEnabled()) {
                    Logger.log("HostnameValidator", "Socket not connected");
                }

                reportResult(false);
            }
        } catch (Exception e) {
            if (DebugFlags.isEnabled()) {
                Logger.log("HostnameValidator", "Socket not connected. Exception occurred.");
            }

            reportResult(false);
        } finally {
            // The socket only proves reachability and is closed right after; a close error is
            // ignored.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onStart() {
        if (DebugFlags.isEnabled()) {
            Logger.log("HostnameValidator", "Resolved: domainPort=" + domainPort);
        }

        reportResult(true);
    }

    @Override
    public void onStop() {
        if (DebugFlags.isEnabled()) {
            Logger.log("HostnameValidator", "Invalid: domainPort=" + domainPort);
        }

        reportResult(false);
    }

    public void stop() {
        stopped = true;
    }

    private void reportResult(boolean success) {
        if (stopped) {
            if (DebugFlags.isEnabled()) {
                Logger.log("HostnameValidator", "HostnameValidator is stopped. Ignore the result.");
            }

            return;
        }

        listener.onValidationResult(success);
    }
}
