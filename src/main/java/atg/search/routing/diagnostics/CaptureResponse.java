package atg.search.routing.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the information needed to report back from a capture
 * process. It details what was captured, where it is available, and the
 * messages produced along the way.
 * 
 * @see Capturer
 * 
 */
public class CaptureResponse implements Serializable {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/CaptureResponse.java#2 $$Change: 651448 $";
  List<CaptureMessage> mMessages = new ArrayList<CaptureMessage>();

  /**
   * Name of the capture zip file; not set if the file could not be created
   */
  private String mLocalOutputName;
  /**
   * Abs path to where it was captured e.g. /some/logs/dir/file.zip
   */
  private String mCaptureLocation;

  private List<CaptureEntry> mCaptureEntries = new ArrayList<CaptureEntry>();

  /**
   * Adds a message to the response.
   * 
   * @param pMessage
   */
  public void addMessage(CaptureMessage pMessage) {
    mMessages.add(pMessage);
  }


  public List<CaptureMessage> getMessages() {
    return mMessages;
  }

  public void setMessages(List<CaptureMessage> pMessages) {
    mMessages = pMessages;
  }

  
  public void setLocalOutputName(String pLocalOutputName) {
    mLocalOutputName = pLocalOutputName;
  }


  public String getLocalOutputName() {
    return mLocalOutputName;
  }


  public void setCaptureLocation(String pCaptureLocation) {
    mCaptureLocation = pCaptureLocation;
  }


  public String getCaptureLocation() {
    return mCaptureLocation;
  }


  public void addCaptureEntry(String pOriginalName, String pOriginalPath, String pPutInZipFolder, long pFileLength) {
    mCaptureEntries.add(new CaptureEntry(pOriginalName, pOriginalPath, pPutInZipFolder, pFileLength));
  }

  public void addCaptureEntry(CaptureEntry pCe) {
    mCaptureEntries.add(pCe);
  }


  public void addCaptureEntries(List<CaptureEntry> pCaptureEntries) {
    mCaptureEntries.addAll(pCaptureEntries);    
  }
  
  public List<CaptureEntry> getCaptureEntries() {
    return mCaptureEntries;
  }
}
