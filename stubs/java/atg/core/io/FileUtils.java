/*
 * Stand-in for the platform library's atg.core.io.FileUtils, which can't be
 * had here: only the members this project calls, done with java.nio.file.
 */
package atg.core.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

  /**
   * Reads the whole file as a string in the given encoding.
   */
  public static String readFileString(File pFile, String pEncoding) throws IOException {
    return new String(Files.readAllBytes(pFile.toPath()), pEncoding);
  }

  /**
   * Copies everything the reader gives to the writer, closing both when asked.
   */
  public static void copyReaderToWriter(Reader pReader, Writer pWriter, boolean pClose) throws IOException {
    try {
      pReader.transferTo(pWriter);
      pWriter.flush();
    } finally {
      if (pClose) {
        pReader.close();
        pWriter.close();
      }
    }
  }

  /**
   * Copies a file, replacing the destination if it exists.
   */
  public static void copyFile(String pFrom, String pTo) throws IOException {
    Files.copy(Paths.get(pFrom), Paths.get(pTo), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes a file; returns false if there was none.
   */
  public static boolean deleteFile(String pFile) throws IOException {
    return Files.deleteIfExists(Paths.get(pFile));
  }
}
