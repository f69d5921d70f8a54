/*
 * Checked routing failure for a search engine that fails to launch; unlike its base it has no
 * no-argument constructor, so every instance carries a message, a cause or both.
 */
package atg.search.routing;

/**
 * Thrown when a search engine fails to launch.
 */
public class SearchEngineLaunchException extends RoutingException {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Routing/src/classes/atg/search/routing/SearchEngineLaunchException.java#2 $$Change: 651448 $";
  
  public SearchEngineLaunchException(String pMessage) {
    super(pMessage);
  }
  
  public SearchEngineLaunchException(Throwable pCause) {
    super(pCause);
  }
  
  public SearchEngineLaunchException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
