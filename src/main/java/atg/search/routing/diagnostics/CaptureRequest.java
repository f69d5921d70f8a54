/*
 * Serializable set of switches describing what a capture should collect: engine logs and configs,
 * activity logs, server and archived server logs, a system summary, and named storage and index
 * files. It also holds the capture type and the destination path for the finished zip. Flags
 * default to false and the file lists to null. The add methods create a list on first use, and the
 * has methods treat null and empty alike, so callers can test before iterating.
 */
package atg.search.routing.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaptureRequest implements Serializable {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/CaptureRequest.java#2 $$Change: 651448 $";

  boolean mGetEngineLogs;
  boolean mGetEngineConfigs;
  boolean mGetActivityLogs;
  boolean mGetServerLogs;
  boolean mGetArchivedServerLogs;
  /**
   * Paths of individual index files; null until set or until the first addIndexFileToGet call.
   */
  List<String> mIndexFilesToGet;
  List<String> mStorageFilesToGet;

  private Type mCaptureType;
  private boolean mGetSystemSummary;
  /**
   * Destination directory path; Capturer builds a File from it, so it must be set before a capture
   * runs.
   */
  private String mCopyCaptureTo;

  public void setGetSystemSummary(boolean pGetSystemSummary) {
    mGetSystemSummary = pGetSystemSummary;
  }

  public boolean isGetSystemSummary() {
    return mGetSystemSummary;
  }

  public static enum Type {
    RoutingInstance, StandaloneLauncher
  }
  
  public String getCopyCaptureTo() {
    return mCopyCaptureTo;
  }

  public void setCopyCaptureTo(String pCopyCaptureTo) {
    mCopyCaptureTo = pCopyCaptureTo;
  }

  /**
   * True only for a non-null, non-empty list; for example, a list set to an empty ArrayList gives
   * false.
   */
  public boolean hasStorageFilesToGet() {
    return mStorageFilesToGet != null && !mStorageFilesToGet.isEmpty();
  }
  
  public boolean hasIndexFilesToGet() {
    return mIndexFilesToGet != null && !mIndexFilesToGet.isEmpty();
  }
  public boolean isGetEngineLogs() {
    return mGetEngineLogs;
  }

  public void setGetEngineLogs(boolean pGetEngineLogs) {
    mGetEngineLogs = pGetEngineLogs;
  }

  public boolean isGetEngineConfigs() {
    return mGetEngineConfigs;
  }

  public void setGetEngineConfigs(boolean pGetEngineConfigs) {
    mGetEngineConfigs = pGetEngineConfigs;
  }

  public List<String> getIndexFilesToGet() {
    return mIndexFilesToGet;
  }

  /**
   * Stores the caller's list as given, so later addIndexFileToGet calls append to that same list.
   */
  public void setIndexFilesToGet(List<String> pIndexFilesToGet) {
    mIndexFilesToGet = pIndexFilesToGet;
  }

  public List<String> getStorageFilesToGet() {
    return mStorageFilesToGet;
  }

  public void setStorageFilesToGet(List<String> pStorageFilesToGet) {
    mStorageFilesToGet = pStorageFilesToGet;
  }

  /**
   * Creates an ArrayList on first use, then appends; duplicate paths are kept as separate
   * elements.
   */
  public void addStorageFileToGet(String pStorageFileToGet) {
    if (mStorageFilesToGet == null) {
      mStorageFilesToGet = new ArrayList<String>();
    }
    mStorageFilesToGet.add(pStorageFileToGet);
  }

  public void addIndexFileToGet(String pIndexFileToGet) {
    if (mIndexFilesToGet == null) {
      mIndexFilesToGet = new ArrayList<String>();
    }
    mIndexFilesToGet.add(pIndexFileToGet);
  }

  public boolean isGetActivityLogs() {
    return mGetActivityLogs;
  }

  public void setGetActivityLogs(boolean pGetActivityLogs) {
    mGetActivityLogs = pGetActivityLogs;
  }

  public boolean isGetServerLogs() {
    return mGetServerLogs;
  }

  public void setGetServerLogs(boolean pGetServerLogs) {
    mGetServerLogs = pGetServerLogs;
  }

  public boolean isGetArchivedServerLogs() {
    return mGetArchivedServerLogs;
  }

  public void setGetArchivedServerLogs(boolean pGetArchivedServerLogs) {
    mGetArchivedServerLogs = pGetArchivedServerLogs;
  }

  public Type getCaptureType() {
    return mCaptureType;
  }

  public void setCaptureType(Type pCaptureType) {
    mCaptureType = pCaptureType;
  }
}
