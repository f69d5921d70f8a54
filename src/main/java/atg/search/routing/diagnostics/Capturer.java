package atg.search.routing.diagnostics;

import atg.core.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class represents a generic file capture capability. It collects the
 * configured directories and files into a zip file.
 * 
 * @see CaptureRequest for details on what a request needs to provide to use
 *      this class
 * @see CaptureResponse for what it provides back
 * 
 */
public class Capturer {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/10.0.3/Search/Base/src/classes/atg/search/routing/diagnostics/Capturer.java#2 $$Change: 651448 $";

  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd-HHmmss"));
  private final String LOCAL_DEST = "." + File.separator;
  private static final int BUFFER_SIZE = 2048;

  File mEngineDir;
  File mAEConfigXmlFile;
  File mServerLogsDir;
  File mArchivedServerLogsDir;
  File mEngineActivityDir;
  
  private CaptureResponse mResponse = new CaptureResponse();
  private ZipOutputStream mZipOut;

  private boolean mFailed;

  //special zip folder names for things where the capture was known
  public static final String ENGINE_LOGS = "engineLogs";
  public static final String ENGINE_CONFIG = "engineConfig";
  public static final String ENGINE_ACTIVITY = "engineActivity";
  public static final String SERVER_LOGS = "serverLogs";
  public static final String ARCHIVED_SERVER_LOGS = "archivedServerLogs";
  public static final String INDEX_FILES = "indexFiles";

  /**
   * Maps file names (without directories) to the content written for them
   * under the systemSummary folder of the zip file.
   */
  private HashMap<String, String> mSystemSummaryHtmlFileMap;

  private int mTargetHostPort;

  private String mTargetHost;

  public HashMap<String, String> getSystemSummaryHtmlFileMap() {
    return mSystemSummaryHtmlFileMap;
  }

  
  public void setSystemSummaryHtmlFileMap(HashMap<String, String> pSystemSummaryHtmlFileMap) {
    mSystemSummaryHtmlFileMap = pSystemSummaryHtmlFileMap;
  }

  /**
   * Adds a message to the response.
   * 
   * @param pCm
   */
  public void addMessage(CaptureMessage pCm) {
    mResponse.addMessage(pCm);
  }

  public void setTargetHostPort(int pTargetHostPort) {
    mTargetHostPort = pTargetHostPort;
  }

  public int getTargetHostPort() {
    return mTargetHostPort;
  }

  public String getTargetHost() {
    return mTargetHost;
  }

  public void setTargetHost(String pTargetHost) {
    mTargetHost = pTargetHost;
  }

  public void setEngineDir(File pEngineDir) {
    mEngineDir = pEngineDir;
  }

  public void setAEConfigXmlFile(File pAEConfigXmlFile) {
    mAEConfigXmlFile = pAEConfigXmlFile;
  }

  public File getEngineDir() {
    return mEngineDir;
  }

  public File getAEConfigXmlFile() {
    return mAEConfigXmlFile;
  }

  public CaptureResponse getResponse() {
    return mResponse;
  }

  public CaptureResponse capture(CaptureRequest pRequest) {
    addMessage(new CaptureMessage("Capturing " + pRequest.getCaptureType() + " at " + getTargetHost() + ":"
        + getTargetHostPort(), CaptureMessage.Type.Info));

    File dest = new File(pRequest.getCopyCaptureTo());
    if (!dest.exists() || !dest.canWrite()) {
      addMessage(new CaptureMessage("Cannot write to capture distination '" + pRequest.getCopyCaptureTo()
          + "' so capture failed.", CaptureMessage.Type.Error));
      return getResponse();
    }

    try {
      prepareCapture(pRequest);
      if (!isFailed()) {
        if (pRequest.isGetEngineLogs()) {
          addFilesInDir(getEngineDir(), "log", ENGINE_LOGS);
        }

        if (pRequest.isGetEngineConfigs()) {
          addFilesInDir(getEngineDir(), "xml", ENGINE_CONFIG);
        }

        if (pRequest.isGetActivityLogs() && getEngineActivityDir() != null) {
          addFilesInDir(getEngineActivityDir(), ENGINE_ACTIVITY);
        }

        if (pRequest.isGetServerLogs() && getServerLogsDir() != null) {
          addFilesInDir(getServerLogsDir(), SERVER_LOGS);
        }

        if (pRequest.isGetArchivedServerLogs() && getArchivedServerLogsDir() != null) {
          addFilesInDir(getArchivedServerLogsDir(), ARCHIVED_SERVER_LOGS);
        }

        if (pRequest.hasStorageFilesToGet()) {
          for (String f : pRequest.getStorageFilesToGet()) {
            addFile(new File(f), INDEX_FILES);
          }
        }

        if (pRequest.hasIndexFilesToGet()) {
          for (String f : pRequest.getIndexFilesToGet()) {
            addFile(new File(f), INDEX_FILES);
          }
        }

        if (getSystemSummaryHtmlFileMap() != null && !getSystemSummaryHtmlFileMap().isEmpty()) {
          addMappedFiles(getSystemSummaryHtmlFileMap());
        }
      }
    } finally {
      finishCapture(pRequest);
    }
    return getResponse();
  }

  /**
   * Add the contents of map to zip as file [key] with content [value] for each
   * entry
   * 
   * @param pMap
   *          file names mapped to their content
   */
  private void addMappedFiles(Map<String, String> pMap) {
    String root = "systemSummary";
    for (Map.Entry<String, String> e : pMap.entrySet()) {
      addStringAsFile(e.getValue(), e.getKey(), root);
    }
  }


  public static CaptureResponse doMegaCapture(CaptureRequest pRequest, List<CaptureResponse> pResponses) {
    CaptureResponse megaResponse = new CaptureResponse();
    String finalOutputName = null;
    try {
      String timeString = DATE_FORMAT.get().format(new Date(System.currentTimeMillis()));
      finalOutputName = timeString + "_capture.zip";
      String finalLoc = pRequest.getCopyCaptureTo() + File.separator + finalOutputName;
      megaResponse.setCaptureLocation(finalLoc);
      FileOutputStream dest = new FileOutputStream(finalLoc);

      megaResponse.setLocalOutputName(finalLoc);
      ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
      zipOut.setLevel(Deflater.BEST_COMPRESSION);
      for (CaptureResponse resp : pResponses) {
        if (resp != null) {
          // merge zip entries
          megaResponse.addCaptureEntries(resp.getCaptureEntries());
          // merge zip files into one zip
          if (resp.getCaptureLocation() != null && resp.getLocalOutputName() != null) {
            File f = new File(resp.getCaptureLocation());
            if (addFile(f, resp.getLocalOutputName(), zipOut, megaResponse)) {
              f.delete(); // get rid of all but one zip!
            }
          }

          // merge messages
          megaResponse.getMessages().addAll(resp.getMessages());
        }
      }
      try {
        zipOut.close();
      } catch (IOException e) {
        megaResponse.addMessage(new CaptureMessage(new CaptureException("Unable to close mega capture file: "
            + finalOutputName, e), CaptureMessage.Type.Error));
      }
    } catch (FileNotFoundException e) {
      megaResponse.addMessage(new CaptureMessage(new CaptureException("Unable to create mega capture file: "
          + finalOutputName, e), CaptureMessage.Type.Error));
    }
    return megaResponse;
  }


  private void prepareCapture(CaptureRequest pRequest) {
    // Set up response
    String localOutputName = null;

    try {
      String timeString = DATE_FORMAT.get().format(new Date(System.currentTimeMillis()));
      localOutputName = (getTargetHost() + "-" + getTargetHostPort() + "_" + timeString + "_"
          + pRequest.getCaptureType() + "_capture.zip");
      FileOutputStream dest = new FileOutputStream(LOCAL_DEST + localOutputName);

      mResponse.setLocalOutputName(localOutputName);
      mZipOut = new ZipOutputStream(new BufferedOutputStream(dest));
      mZipOut.setLevel(Deflater.BEST_COMPRESSION);
    } catch (FileNotFoundException e) {
      addMessage(new CaptureMessage(new CaptureException("Unable to create local capture file: " + LOCAL_DEST
          + localOutputName, e), CaptureMessage.Type.Error));
      // will prevent from putting in dir and bail
      setFailed(true);
    }

  }

  /**
   * Get all files from source directory and add to zip file
   * 
   * @param pSourceDir
   */
  private void addFilesInDir(File pSourceDir, String pPutInZipFolder) {
    addFilesInDir(pSourceDir, null, pPutInZipFolder);
  }

  /**
   * Get all files of SPECIFIC type directly under source directory and add to
   * zip file
   * 
   * @param pSourceDir
   */
  private void addFilesInDir(File pSourceDir, String pExtension, String pPutInZipFolder) {
    if (pSourceDir != null) {
      File[] files = pSourceDir.listFiles();
      if (files == null) {
        // not a readable directory
        return;
      }
      String lowerExt = (pExtension != null ? pExtension.toLowerCase() : null);
      for (File f : files) {
        if (f.isFile() && (pExtension == null || f.getName().toLowerCase().endsWith(lowerExt))) {
          addFile(f, pPutInZipFolder);
        }
      }
    } else {
      addMessage(new CaptureMessage(new CaptureException("Attempt to add files (with extension '" + pExtension
          + "') from null source directory to folder " + pPutInZipFolder, null), CaptureMessage.Type.Error));
    }
  }

  private void addFile(File pSourceFile, String pPutInZipFolder) {
    addFile(pSourceFile, pPutInZipFolder, mZipOut, mResponse);

  }

  /**
   * Add the specified file to a zip
   * 
   * @param pSourceFile file to add
   * @param pPutInZipFolder folder in zip
   * @param pZipOut the zip output
   * @param pResponse the response to update as file is moved
   * @return whether the file was added
   */
  private static boolean addFile(File pSourceFile, String pPutInZipFolder, ZipOutputStream pZipOut,
      CaptureResponse pResponse) {
    byte[] data = new byte[BUFFER_SIZE];

    try (FileInputStream fi = new FileInputStream(pSourceFile)) {
      BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);

      ZipEntry entry = new ZipEntry(pPutInZipFolder + "/" + pSourceFile.getName());
      pZipOut.putNextEntry(entry);
      int count;
      while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
        pZipOut.write(data, 0, count);
      }

      origin.close();

      // record success
      pResponse.addCaptureEntry(pSourceFile.getName(), pSourceFile.getAbsolutePath(), pPutInZipFolder,
          pSourceFile.length());
      return true;
    } catch (IOException e) {
      pResponse.addMessage(new CaptureMessage(new CaptureException("Unable to add file: '"
          + pSourceFile.getAbsolutePath() + "'", e), CaptureMessage.Type.Warning));
      return false;
    }
  }

  /**
   * If the source string is not available as a file, having it captured via
   * this method will store it as one.
   * 
   * @param pSource
   *          the content of the file
   * @param pDesiredFilename
   *          naming convention of the file to put in the zip
   * @param pPutInZipFolder
   *          folder placed under root in zip
   */
  private void addStringAsFile(String pSource, String pDesiredFilename, String pPutInZipFolder) {
    byte[] data = null;
    try {
      data = pSource.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      data = pSource.getBytes();
    }

    try {
      ZipEntry entry = new ZipEntry(pPutInZipFolder + "/" + pDesiredFilename);
      mZipOut.putNextEntry(entry);
      mZipOut.write(data, 0, data.length);
    } catch (IOException e) {
      addMessage(new CaptureMessage(new CaptureException("Unable to add String as File: '" + pDesiredFilename + "'",
          e), CaptureMessage.Type.Warning));
    }
  }


  private void finishCapture(CaptureRequest pRequest) {
    try {

      if (mZipOut == null) {
        return; // the local capture file could not be created
      }

      mZipOut.close();

      if (!isFailed()) {
        // copy the capture to the requested destination
        FileUtils.copyFile(LOCAL_DEST + mResponse.getLocalOutputName(), pRequest.getCopyCaptureTo()
            + File.separator + mResponse.getLocalOutputName());

        getResponse().setCaptureLocation(pRequest.getCopyCaptureTo() + File.separator + mResponse.getLocalOutputName());

        // clean up JVM local storage if succeeded
        FileUtils.deleteFile(LOCAL_DEST + mResponse.getLocalOutputName());
      }

    } catch (IOException e) {
      addMessage(new CaptureMessage(new CaptureException("Failed to finish capture", e), CaptureMessage.Type.Error));

      // will prevent from putting in dir and bail
      setFailed(true);
    }
  }

  public void setFailed(boolean pFailed) {
    mFailed = pFailed;
  }

  public boolean isFailed() {
    return mFailed;
  }

  public File getServerLogsDir() {
    return mServerLogsDir;
  }

  public File getArchivedServerLogsDir() {
    return mArchivedServerLogsDir;
  }

  public void setArchivedServerLogsDir(File pArchivedServerLogsDir) {
    mArchivedServerLogsDir = pArchivedServerLogsDir;
  }

  public void setServerLogsDir(File pServerLogsDir) {
    mServerLogsDir = pServerLogsDir;
  }

  public File getEngineActivityDir() {
    return mEngineActivityDir;
  }

  public void setEngineActivityDir(File pEngineActivityDir) {
    mEngineActivityDir = pEngineActivityDir;
  }
}
