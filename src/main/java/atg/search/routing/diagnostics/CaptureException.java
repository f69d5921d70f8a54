/*
 * Checked routing failure for a capture step; its only constructor takes a message and a cause,
 * and the cause may be null.
 */
package atg.search.routing.diagnostics;

import atg.search.routing.RoutingException;

public class CaptureException extends RoutingException {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/CaptureException.java#2 $$Change: 651448 $";

  public CaptureException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
