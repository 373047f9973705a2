/*
 * Simple XML binding for a developer_payload root element whose required payload child is read
 * through getPayload. Because strict is false, unknown elements are ignored.
 */
package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "developer_payload", strict = false)
public class DeveloperPayloadResponse {

  @SuppressWarnings("unused")
  @Element(name = "payload", required = true)
  private String payload;

  public String getPayload() {
    return payload;
  }
}
