/*
 * Stand-in for the platform library's atg.core.util.CommandProcessor, which
 * can't be had here: only the members this project calls, done with
 * Runtime.exec.
 */
package atg.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CommandProcessor {

  private final String[] mArgs;
  private final String[] mEnv;
  private final File mDir;
  private Process mProcess;

  public CommandProcessor(String[] pArgs, String[] pEnv) {
    this(pArgs, pEnv, null);
  }

  public CommandProcessor(String[] pArgs, String[] pEnv, File pDir) {
    mArgs = pArgs;
    mEnv = pEnv;
    mDir = pDir;
  }

  /**
   * This process's environment as NAME=VALUE strings.
   */
  public static String[] getProcEnvironment() {
    return System.getenv().entrySet().stream()
      .map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
  }

  /**
   * Starts the command and returns at once. The input, if any, is written to
   * the command's standard input, which stays open. Its output and error
   * streams are copied to the given streams on background threads, or
   * drained when a stream is null.
   */
  public void execAndReadStreams(String pInput, String pInputEncoding, OutputStream pOut, OutputStream pErr)
    throws IOException {
    mProcess = Runtime.getRuntime().exec(mArgs, mEnv, mDir);
    if (pInput != null) {
      Writer in = pInputEncoding == null ? new OutputStreamWriter(mProcess.getOutputStream())
        : new OutputStreamWriter(mProcess.getOutputStream(), pInputEncoding);
      in.write(pInput);
      in.flush();
    }
    forward(mProcess.getInputStream(), pOut);
    forward(mProcess.getErrorStream(), pErr);
  }

  private static void forward(InputStream pFrom, OutputStream pTo) {
    Thread t = new Thread(() -> {
      try {
        pFrom.transferTo(pTo != null ? pTo : OutputStream.nullOutputStream());
      } catch (IOException e) {
        // the stream ended with the process
      }
    }, "CommandProcessor stream");
    t.setDaemon(true);
    t.start();
  }

  public Process getProcess() {
    return mProcess;
  }
}
