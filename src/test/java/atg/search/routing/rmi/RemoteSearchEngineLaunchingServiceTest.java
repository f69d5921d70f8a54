package atg.search.routing.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.search.routing.diagnostics.CaptureEntry;
import atg.search.routing.diagnostics.CaptureMessage;
import atg.search.routing.diagnostics.CaptureRequest;
import atg.search.routing.diagnostics.CaptureResponse;
import atg.search.routing.diagnostics.Capturer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher service as startRemoteLauncher does, in a child JVM on free
 * ports, against a copy of the stand-in engine in a temporary folder, and drives
 * it over RMI.
 */
public class RemoteSearchEngineLaunchingServiceTest {

  /**
   * JUnit makes a new folder for each test and deletes it afterwards, so configs, logs, index
   * files and captures from one test never reach another.
   */
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /** The engine's version directory, where the service is started. */
  private File mVersionDir;
  private File mBinDir;
  /**
   * Holds every child started during the test, not only the last one, so stopProcesses can end
   * them all even after a failed assertion.
   */
  private final List<Process> mProcesses = new ArrayList<>();
  /**
   * Replaced on every call to start, so output() always reads the most recently started process
   * only.
   */
  private File mOutput;
  /**
   * Registry port of the last startService call; the client test passes it to the command-line
   * client.
   */
  private int mPort;

  @Before
  public void copyEngine() throws IOException {
    // The service looks for ../../SearchEngine from its working directory, so this two-level
    // layout is what lets it find the engine; the missing-directory test depends on breaking it.
    mVersionDir = new File(mTmp.getRoot(), "SearchEngine/x86-linux64");
    mBinDir = new File(mVersionDir, "bin");
    mBinDir.mkdirs();
    for (String name : new String[] {"atgsearch", "AEConfig.xml.template"}) {
      // COPY_ATTRIBUTES carries over file attributes, including permissions where the file system
      // keeps them, so the copied atgsearch can still be executed.
      Files.copy(new File("stubs/SearchEngine/x86-linux64/bin", name).toPath(), new File(mBinDir, name).toPath(),
          StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  @After
  public void stopProcesses() throws InterruptedException {
    for (Process p : mProcesses) {
      p.destroy();
      // The wait is bounded so a child that ignores destroy stalls teardown for at most ten
      // seconds per process.
      p.waitFor(10, TimeUnit.SECONDS);
    }
  }

  private static int freePort() throws IOException {
    // Binding port 0 lets the OS pick a port, which is closed again at once; the port is only
    // likely to be free when the service binds it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Starts the service in pDir with pArgs; its output goes to mOutput. */
  private Process start(File pDir, String... pArgs) throws IOException {
    // Uses the test's own java binary and classpath, so the child JVM can load the service class
    // and the stub libraries.
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), RemoteSearchEngineLaunchingService.class.getName()));
    cmd.addAll(Arrays.asList(pArgs));
    mOutput = mTmp.newFile();
    // Stderr is merged into the file so usage text and error messages show up in output(); the
    // directory becomes the child's user.dir, which the machine-info test checks.
    Process p = new ProcessBuilder(cmd).directory(pDir).redirectErrorStream(true).redirectOutput(mOutput).start();
    mProcesses.add(p);
    return p;
  }

  private String output() throws IOException {
    return read(mOutput);
  }

  /** Output of a start that is expected to end by itself. */
  private String startAndWaitForExit(File pDir, String... pArgs) throws Exception {
    // waitFor returns false on timeout, which fails here; a child still running is killed later by
    // stopProcesses.
    assertTrue("service should exit", start(pDir, pArgs).waitFor(30, TimeUnit.SECONDS));
    return output();
  }

  /** Starts the service on a free port with pArgs and looks it up under pName. */
  private LaunchService startService(String pName, String... pArgs) throws Exception {
    mPort = freePort();
    List<String> args = new ArrayList<>(Arrays.asList("-p", String.valueOf(mPort)));
    args.addAll(Arrays.asList(pArgs));
    Process p = start(mVersionDir, args.toArray(new String[0]));
    // Polls every 50 ms for up to 30 seconds, failing early with the child's output if it dies
    // first, for example on bad arguments.
    long deadline = System.currentTimeMillis() + 30000;
    while (!output().contains("Bound service to name")) {
      if (!p.isAlive() || System.currentTimeMillis() > deadline) {
        fail("service did not start:\n" + output());
      }
      Thread.sleep(50);
    }
    // The registry listens on mPort, and the binding name becomes the path of the RMI URL.
    return (LaunchService) Naming.lookup("rmi://localhost:" + mPort + "/" + pName);
  }

  /** Starts the service under its default name, with the stand-in's version directory. */
  private LaunchService startService() throws Exception {
    return startService(RemoteSearchEngineLaunchingService.DEFAULT_REMOTE_SERVICE_NAME, "-v", "x86-linux64");
  }

  private String read(File pFile) throws IOException {
    return new String(Files.readAllBytes(pFile.toPath()), "UTF-8");
  }

  private static void touch(File pDir, String... pNames) throws IOException {
    pDir.mkdirs();
    for (String name : pNames) {
      new File(pDir, name).createNewFile();
    }
  }

  private interface RemoteCall {
    void run() throws Exception;
  }

  /**
   * Only RemoteException counts as the expected failure; any other exception propagates and fails
   * the test, and a normal return fails through fail, which throws.
   */
  private static String remoteError(RemoteCall pCall) throws Exception {
    try {
      pCall.run();
    } catch (RemoteException e) {
      return e.getMessage();
    }
    fail("expected a RemoteException");
    return null;
  }

  @Test
  public void startBindsNameOnServerAndObjectPorts() throws Exception {
    int objectPort = freePort();
    // -o fixes the port the remote object is exported on, and -n sets the binding name, which must
    // match the lookup name.
    LaunchService service = startService("test/Launcher", "-v", "x86-linux64", "-o", String.valueOf(objectPort), "-n", "test/Launcher");
    assertTrue(output(), output().contains("Engine directory: "));
    assertTrue(output().contains("Bound service to name: test/Launcher"));
    // the remote object answers on the object port
    assertTrue(service.checkEngine("localhost", objectPort));
  }

  @Test
  public void startPrintsUsageOrErrorsAndExits() throws Exception {
    String help = startAndWaitForExit(mVersionDir, "-help");
    assertTrue(help, help.contains("*** usage:") && !help.contains("Bound service"));

    // Q is not an accepted log level, so the service should print the error and usage text and
    // exit without binding.
    String badLevel = startAndWaitForExit(mVersionDir, "-p", String.valueOf(freePort()), "-l", "Q");
    assertTrue(badLevel, badLevel.contains("ERROR: Must specify a valid log level") && badLevel.contains("*** usage:"));
    assertFalse(badLevel.contains("Bound service"));

    // ../../SearchEngine does not exist from here
    String missing = startAndWaitForExit(mTmp.newFolder("a", "b", "c"), "-p", String.valueOf(freePort()));
    assertTrue(missing, missing.contains("SearchEngine directory") && missing.contains("does not exist"));
    assertFalse(missing.contains("Bound service"));
  }

  @Test
  public void launchWritesConfigFromTemplateAndRunsEngine() throws Exception {
    // -d turns on the DEBUG launch line and the forwarding of the engine's output that are
    // asserted at the end.
    LaunchService service = startService(RemoteSearchEngineLaunchingService.DEFAULT_REMOTE_SERVICE_NAME, "-d", "-v", "x86-linux64");
    int enginePort = freePort();
    service.launch("localhost", enginePort, "7");

    String config = read(new File(mBinDir, "AEConfig.xml"));
    // No '$' left means every $name$ placeholder in the template was expanded.
    assertFalse(config, config.contains("$"));
    assertTrue(config, config.contains("x86-linux64" + File.separator + "bin</BinDir>"));
    assertTrue(config, config.contains("<Charset>ucs2</Charset>") && config.contains("<Executable>atgsearch</Executable>"));
    String log = read(new File(mBinDir, "atgsearch.log"));
    assertTrue(log, log.contains("id=7 port=" + enginePort) && log.contains("AEConfig.xml loglevel=I"));
    assertTrue(service.checkEngine("localhost", enginePort));
    // -d logs the launch and forwards the engine's output
    assertTrue(output(), output().contains("DEBUG: Launching: ["));
    assertTrue(output(), output().contains("atgsearch: listening on port " + enginePort));
  }

  @Test
  public void launchFailsWithoutParamsOrPortOrWhenEngineExits() throws Exception {
    LaunchService service = startService();
    // Holding a localhost port makes the engine fail to bind and exit with code 1, which launch
    // must report as a remote error.
    try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
      String error = remoteError(() -> service.launch("localhost", taken.getLocalPort(), "1"));
      assertTrue(error, error.contains("exited with error code 1"));
    }
    // Parameters set remotely persist in the service, so a list without $port$ and then a null
    // list make the next launches fail before the engine runs.
    service.setParams(new String[] {"atgsearch", "-i", "$id$"});
    assertTrue(remoteError(() -> service.launch("localhost", freePort(), "1")).contains("No $port$ parameter"));
    service.setParams(null);
    assertTrue(remoteError(() -> service.launch("localhost", freePort(), "1")).contains("No parameters"));
  }

  @Test
  public void checkEngineTellsWhetherSomethingListens() throws Exception {
    LaunchService service = startService();
    int port;
    try (ServerSocket listening = new ServerSocket(0)) {
      port = listening.getLocalPort();
      assertTrue(service.checkEngine("localhost", port));
    }
    // The try block has closed the socket, so nothing listens on the port any more.
    assertFalse(service.checkEngine("localhost", port));
    assertTrue(remoteError(() -> service.checkEngine("", port)).contains("empty hostname"));
  }

  @Test
  public void cleanupDeletesOnlyIndexAndStorageFiles() throws Exception {
    LaunchService service = startService();
    File mixed = new File(mVersionDir, "indexFiles/1");
    touch(mixed, "a.index", "b.stg", "notes.txt");
    // The relative path lands in mVersionDir/indexFiles/1, so it is resolved from a directory one
    // level inside the version directory.
    service.cleanup("../indexFiles/1");
    // Only .index and .stg files are removed, and a directory that still holds other files is
    // kept.
    assertEquals(Collections.singletonList("notes.txt"), Arrays.asList(mixed.list()));

    File onlyData = new File(mVersionDir, "indexFiles/2");
    touch(onlyData, "a.index", "b.stg");
    // An absolute path is accepted too, and once only data files were present the directory itself
    // is removed.
    service.cleanup(onlyData.getAbsolutePath());
    assertFalse(onlyData.exists());
  }

  @Test
  public void remoteSettingsApplyToLaterLaunchesAndCleanups() throws Exception {
    LaunchService service = startService();
    Files.copy(new File(mBinDir, "AEConfig.xml.template").toPath(), new File(mBinDir, "engine.tmpl").toPath());
    service.setAEConfigXmlFileName("engine.xml");
    service.setAEConfigXmlTemplateFileName("engine.tmpl");
    service.setEngineLogLevel("D");
    // -i fixed stands in place of $id$, so the log shows id=fixed even though launch is given 7.
    service.setParams(new String[] {"atgsearch", "-p", "$port$", "-i", "fixed", "-a", "$AEConfigXml$", "-l", "$loglevel$"});
    service.launch("localhost", freePort(), "7");
    assertTrue(new File(mBinDir, "engine.xml").exists());
    // The folder is fresh for each test, so the missing AEConfig.xml shows the config was written
    // only under the new name.
    assertFalse(new File(mBinDir, "AEConfig.xml").exists());
    String log = read(new File(mBinDir, "atgsearch.log"));
    assertTrue(log, log.contains("id=fixed") && log.contains("engine.xml loglevel=D"));

    service.setDefaultIndexFilenameFragment("idx");
    service.setDefaultStorageFilenameFragment("dat");
    File data = new File(mVersionDir, "data");
    touch(data, "a.idx", "b.dat", "c.index");
    // With the fragments changed to idx and dat, files named .index no longer match and survive.
    service.cleanup("../data");
    assertEquals(Collections.singletonList("c.index"), Arrays.asList(data.list()));

    // The map is keyed by this JVM's os.name, which matches the child's on the same machine, so
    // the executable becomes atgsearch.exe, which does not exist.
    service.setOsNameToExecutableExtension(Map.of(System.getProperty("os.name"), ".exe"));
    assertTrue(remoteError(() -> service.launch("localhost", freePort(), "8")).contains("launch failed"));
  }

  @Test
  public void machineInfoDescribesTheServiceHost() throws Exception {
    LaunchService service = startService();
    MachineInfo info = service.getMachineInfo();
    assertEquals(Runtime.getRuntime().availableProcessors(), info.getCpuCount());
    // Both sides are canonicalised because the temporary path may be reached through symlinks.
    assertEquals(mVersionDir.getCanonicalPath(), new File(info.getSystemProperties().getProperty("user.dir")).getCanonicalPath());
  }

  private CaptureRequest request(File pCopyTo, CaptureRequest.Type pType) {
    CaptureRequest request = new CaptureRequest();
    request.setCaptureType(pType);
    request.setGetEngineLogs(true);
    request.setGetEngineConfigs(true);
    request.setCopyCaptureTo(pCopyTo.getAbsolutePath());
    return request;
  }

  private static TreeSet<String> zipEntries(String pZip) throws IOException {
    try (ZipFile zip = new ZipFile(pZip)) {
      // Collecting into a TreeSet makes the comparison independent of the order of entries in the
      // zip.
      return zip.stream().map(e -> e.getName()).collect(Collectors.toCollection(TreeSet::new));
    }
  }

  @Test
  public void captureZipsEngineLogsAndConfigsIntoDestination() throws Exception {
    LaunchService service = startService();
    // notes.txt is neither a log nor a config, so only engine.log and AEConfig.xml should be
    // zipped, under engineLogs/ and engineConfig/.
    touch(mBinDir, "engine.log", "AEConfig.xml", "notes.txt");
    File dest = mTmp.newFolder("captures");
    CaptureResponse response = service.captureDiagnostics(request(dest, CaptureRequest.Type.StandaloneLauncher));

    assertEquals(Arrays.asList(response.getLocalOutputName()), Arrays.asList(dest.list()));
    assertEquals(new TreeSet<>(Arrays.asList("engineConfig/AEConfig.xml", "engineLogs/engine.log")),
        zipEntries(response.getCaptureLocation()));
    assertEquals(2, response.getCaptureEntries().size());
    assertEquals(CaptureMessage.Type.Info, response.getMessages().get(0).getType());
    // The zip is built in the service's working directory and must be gone once it has been copied
    // to the destination.
    assertFalse("no local copy is left", new File(mVersionDir, response.getLocalOutputName()).exists());

    // Copying to a folder that does not exist fails: the last message is an Error, no location is
    // given and the destination still holds one file.
    CaptureResponse failed = service.captureDiagnostics(request(new File(dest, "missing"), CaptureRequest.Type.StandaloneLauncher));
    assertEquals(CaptureMessage.Type.Error, failed.getMessages().get(failed.getMessages().size() - 1).getType());
    assertEquals(null, failed.getCaptureLocation());
    assertEquals(1, dest.list().length);
  }

  @Test
  public void megaCaptureMergesCapturesIntoOneZip() throws Exception {
    LaunchService service = startService();
    touch(mBinDir, "engine.log");
    File dest = mTmp.newFolder("captures");
    CaptureResponse first = service.captureDiagnostics(request(dest, CaptureRequest.Type.StandaloneLauncher));
    CaptureResponse second = service.captureDiagnostics(request(dest, CaptureRequest.Type.RoutingInstance));

    // The merge nests each capture zip under a folder of its own name, keeps the inner entries'
    // original names and concatenates the messages.
    CaptureResponse merged = Capturer.doMegaCapture(request(dest, CaptureRequest.Type.RoutingInstance),
        Arrays.asList(first, second));
    // Only the merged zip remains, so the two single capture zips copied there earlier are removed
    // by the merge.
    assertEquals(Arrays.asList(new File(merged.getCaptureLocation()).getName()), Arrays.asList(dest.list()));
    assertEquals(new TreeSet<>(Arrays.asList(first.getLocalOutputName() + "/" + first.getLocalOutputName(),
        second.getLocalOutputName() + "/" + second.getLocalOutputName())), zipEntries(merged.getCaptureLocation()));
    List<String> names = new ArrayList<>();
    for (CaptureEntry entry : merged.getCaptureEntries()) {
      names.add(entry.getOriginalName());
    }
    assertTrue(names.toString(), names.containsAll(Arrays.asList("engine.log", first.getLocalOutputName(),
        second.getLocalOutputName())));
    assertEquals(first.getMessages().size() + second.getMessages().size(), merged.getMessages().size());
  }

  @Test
  public void clientLaunchesEngineOnPort6072AndCleansUp() throws Exception {
    LaunchService service = startService();
    File indexDir = new File(mVersionDir, "indexFiles/400002");
    touch(indexDir, "a.index");
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // The client prints to System.out in this JVM, so output is captured here and restored in the
    // finally block even when an assertion fails.
    System.setOut(new PrintStream(captured, true));
    try {
      // Without -c the client asks the service to launch an engine on port 6072, which checkEngine
      // then confirms is listening.
      TestRemoteSearchEngineLaunchingService.main(new String[] {"localhost", String.valueOf(mPort)});
      assertTrue(captured.toString(), captured.toString().contains("done making call"));
      assertTrue(service.checkEngine("localhost", 6072));

      captured.reset();
      // With -c the client asks for cleanup of indexFiles/400002, which held only an index file
      // and so is removed entirely.
      TestRemoteSearchEngineLaunchingService.main(new String[] {"localhost", String.valueOf(mPort), "-c"});
      assertTrue(captured.toString(), captured.toString().contains("done making call"));
      assertFalse(indexDir.exists());
    } finally {
      System.setOut(out);
    }
  }
}
