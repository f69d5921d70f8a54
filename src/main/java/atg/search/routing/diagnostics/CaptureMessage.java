/*
 * Serializable note reported back from a capture: text with an Info, Warning or Error level, and
 * optionally the CaptureException behind it.
 */
package atg.search.routing.diagnostics;

import java.io.Serializable;

public class CaptureMessage implements Serializable {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/CaptureMessage.java#2 $$Change: 651448 $";

  public static enum Type {
    Info, Warning, Error
  }

  String mMessage;
  /**
   * Stays null when the message was built from plain text with the first constructor.
   */
  CaptureException mException;
  Type mType;

  public CaptureMessage(String pMessage, Type pType) {
    super();
    setMessage(pMessage);
    setType(pType);
  }

  public CaptureMessage(CaptureException pEx, Type pType) {
    super();
    setException(pEx);
    // Copies the exception's text so getMessage() behaves the same for both constructors; a null
    // pEx throws NullPointerException here.
    setMessage(pEx.getMessage());
    setType(pType);
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String pMessage) {
    mMessage = pMessage;
  }

  public CaptureException getException() {
    return mException;
  }

  public void setException(CaptureException pException) {
    mException = pException;
  }

  public Type getType() {
    return mType;
  }

  public void setType(Type pType) {
    mType = pType;
  }
}
