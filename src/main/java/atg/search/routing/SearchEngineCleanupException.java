/*
 * Checked routing failure raised when a search engine fails to clean up; its three constructors
 * only pass the message and cause on to RoutingException, whose problematic request reads as an
 * empty string until one is set.
 */
package atg.search.routing;

/**
 * Thrown when a search engine fails to clean up.
 */
public class SearchEngineCleanupException extends RoutingException {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/SearchEngineCleanupException.java#2 $$Change: 651448 $";
  
  public SearchEngineCleanupException(String pMessage) {
    super(pMessage);
  }
  
  public SearchEngineCleanupException(Throwable pCause) {
    super(pCause);
  }
  
  public SearchEngineCleanupException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
