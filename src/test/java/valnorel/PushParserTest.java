/*
 * Checks PushParser on push payloads: a JSON object with a version and an events array, each event
 * becoming a PushEvent whose user, host, proxy host and transport are derived from its raw fields.
 * Missing optional fields take defaults, while a payload without version, events or an event name
 * throws JSONException.
 */
package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushParserTest {

    @Test
    public void parsesEventsWithTheirDerivedParts() throws JSONException {
        PushContent content = PushParser.parse("{\"version\":1,\"events\":["
                + "{\"event\":\"INVITE\",\"proxy\":\"proxy.example:5061?transport=tls\",\"from\":\"alice@example\","
                + "\"to\":\"bob@pbx.example\",\"fid\":\"f1\",\"priority\":5,\"ts\":\"100\",\"extra-header\":\"h\"},"
                + "{\"event\":\"REGISTER\"}]}");

        PushEvent invite = content.getEvents().get(0);
        assertEquals("bob", invite.getUser());
        assertEquals("pbx.example", invite.getHost());
        assertEquals("alice", invite.getFromUser());
        // The proxy host drops the query part, and the query's transport value "tls" maps to the
        // E_TRANSPORT_TLS name.
        assertEquals("proxy.example:5061", invite.getProxyHost());
        assertEquals(TransportType.E_TRANSPORT_TLS.toString(), invite.getTransport());
        assertEquals(5, invite.getPriority());

        // Only "event" is required; the rest default to "" and 0.
        assertEquals(new PushEvent("REGISTER", "", "", "", "", 0, "", ""), content.getEvents().get(1));
        // With no proxy there is no query to read, so the transport is empty rather than a default
        // one.
        assertEquals("", content.getEvents().get(1).getTransport());
    }

    @Test
    public void proxyQueryMayHoldOtherParametersBesideTheTransport() throws JSONException {
        PushEvent event = PushParser.parse("{\"version\":1,\"events\":[{\"event\":\"INVITE\","
                + "\"proxy\":\"proxy.example:5061?lr&transport=udp\"}]}").getEvents().get(0);
        assertEquals("proxy.example:5061", event.getProxyHost());
        assertEquals(TransportType.E_TRANSPORT_UDP.toString(), event.getTransport());
    }

    @Test
    public void rejectsPayloadsWithoutVersionEventsOrEventName() {
        // An empty string is not JSON at all; the next two payloads lack the version and an
        // event's name.
        assertThrows(JSONException.class, () -> PushParser.parse(""));
        assertThrows(JSONException.class, () -> PushParser.parse("{\"events\":[]}"));
        assertThrows(JSONException.class, () -> PushParser.parse("{\"version\":1,\"events\":[{\"to\":\"a@b\"}]}"));
    }
}
