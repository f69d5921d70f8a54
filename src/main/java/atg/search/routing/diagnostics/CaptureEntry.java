/*
 * Serializable record of one file written into a capture zip: the file's bare name, its source
 * path, the zip folder it was placed under, and its length. The constructor sets all four fields
 * and the plain setters can replace any of them later.
 */
package atg.search.routing.diagnostics;

import java.io.Serializable;

public class CaptureEntry implements Serializable {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/CaptureEntry.java#2 $$Change: 651448 $";
  String mOriginalName;
  String mOriginalPath;
  String mPutInZipFolder;
  /**
   * Byte count of the source file, held as a long so lengths past the int range are kept without
   * overflow.
   */
  long mFileLength;

  public CaptureEntry(String pOriginalName, String pOriginalPath, String pPutInZipFolder, long pFileLength) {
    super();
    mOriginalName = pOriginalName;
    mOriginalPath = pOriginalPath;
    mPutInZipFolder = pPutInZipFolder;
    mFileLength = pFileLength;
  }

  public String getOriginalName() {
    return mOriginalName;
  }

  public void setOriginalName(String pOriginalName) {
    mOriginalName = pOriginalName;
  }

  public String getOriginalPath() {
    return mOriginalPath;
  }

  public void setOriginalPath(String pOriginalPath) {
    mOriginalPath = pOriginalPath;
  }

  public String getPutInZipFolder() {
    return mPutInZipFolder;
  }

  public void setPutInZipFolder(String pPutInZipFolder) {
    mPutInZipFolder = pPutInZipFolder;
  }

  public long getFileLength() {
    return mFileLength;
  }

  public void setFileLength(long pFileLength) {
    mFileLength = pFileLength;
  }
}
