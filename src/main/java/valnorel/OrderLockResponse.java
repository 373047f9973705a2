package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The licence server's XML answer about one purchase: a status ("OK" or "lock") or an error such
 * as "State not valid".
 */
@Root(name = "response", strict = false)
public class OrderLockResponse {

  @SuppressWarnings("unused")
  @Element(name = "status", required = false)
  private String status;

  @SuppressWarnings("unused")
  @Element(name = "error", required = false)
  private String error;

  public String getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }
}
