/*
 * Stand-in for the platform library's atg.core.util.StringUtils, which can't
 * be had here: only the member this project calls.
 */
package atg.core.util;

import java.util.Map;

public class StringUtils {

  /**
   * Replaces each $KEY$ in the string with the map's value for KEY.
   * Entries not in the map are left as they are.
   */
  public static String expandEntries(String pString, Map<?, ?> pEntries) {
    for (Map.Entry<?, ?> entry : pEntries.entrySet()) {
      pString = pString.replace("$" + entry.getKey() + "$", String.valueOf(entry.getValue()));
    }
    return pString;
  }
}
