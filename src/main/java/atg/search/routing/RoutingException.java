package atg.search.routing;

/**
 * <p>
 * Base class for routing failures. The request that caused the failure can be
 * attached with setProblematicRequest(); if none was set, an empty string is
 * returned.
 */
public abstract class RoutingException extends Exception {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/RoutingException.java#2 $$Change: 651448 $";
  
  private String mProblematicRequest;

  protected RoutingException() {
    super();

  }

  protected RoutingException(String pMessage) {
    super(pMessage);
  }
  
  protected RoutingException(Throwable pCause) {
    super(pCause);
  }
  
  protected RoutingException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
  public String getProblematicRequest() {
    return mProblematicRequest != null ? mProblematicRequest : "";
  }

  public void setProblematicRequest(String pProblematicRequest) {
    mProblematicRequest = pProblematicRequest;
  }

}
