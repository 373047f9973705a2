package valnorel;

/**
 * Username and password from a login form. A username given as user@host also carries the
 * hostname; it is split off at the last '@'.
 */
public class Credentials {
    private final String username;
    private final String password;
    private final String hostname;

    public Credentials(String username, String password) {
        int at = username != null ? username.lastIndexOf('@') : -1;
        if (at >= 0) {
            this.username = username.substring(0, at);
            this.hostname = username.substring(at + 1);
        } else {
            this.username = username;
            this.hostname = null;
        }
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasHostname() {
        return hostname != null && !hostname.isEmpty();
    }

    public String getHostname() {
        return hostname;
    }
}
