// Stand-in for the native VoIP engine: the engine's users that are registered with their
// server, by user id. PushController keeps every user it created; a user is here from a
// successful registration until it is unregistered, refused or removed.
package valnorel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserRegistry
{
    private static final UserRegistry INSTANCE = new UserRegistry();

    private final Map<Long, User> users = new LinkedHashMap<>();

    public static UserRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Null when the user is not registered.
     */
    public synchronized User getUser(long userId)
    {
        return users.get(userId);
    }

    /**
     * The registered users, in the order they registered.
     */
    public synchronized List<User> getUsers()
    {
        return new ArrayList<>(users.values());
    }

    public synchronized void clear()
    {
        users.clear();
    }

    synchronized void put(User user)
    {
        users.put(user.id, user);
    }

    synchronized void remove(long userId)
    {
        users.remove(userId);
    }

    /**
     * A user of the engine: its account settings, registration status and the push setup
     * recorded for it.
     */
    public static class User
    {
        public final long id;
        public final int accountId;
        public final ProtocolType protocol;
        public String domain;
        public String proxy;
        public String username;
        public String authUsername;
        public String password;
        public TransportType transport;
        /** One of PushController.USER_STATUS_*. */
        public int status;
        /** How many registrations (and re-registrations) succeeded. */
        public int registrations;
        /** The custom SIP headers (name to value) and their request flags. */
        public final Map<String, String> customHeaders = new LinkedHashMap<>();
        public final Map<String, Integer> customHeaderFlags = new LinkedHashMap<>();
        public final List<String> pushProxies = new ArrayList<>();
        public TransportType pushTransport;

        User(long id, int accountId, ProtocolType protocol)
        {
            this.id = id;
            this.accountId = accountId;
            this.protocol = protocol;
        }
    }
}
